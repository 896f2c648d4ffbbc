package generalplus.com.GPLib;

/**
 * Stand-in for the ComAir audio-command chip's SDK (a device that cannot be had here). With no chip
 * and no microphone, starting and stopping the decoder only keep its state and no command ever
 * plays; a calibration ends at once and keeps the recorder resource type already set. A decoded
 * command reaches the app as the chip delivers it: through the helper's getCommand(count, value,
 * eComAirStatus_DecodeCommand.getVal()), which a run or a test calls in the device's place.
 */
public class ComAirWrapper {

	public interface DisplayCommandValueHelper {
		void getCommand(int commandCount, int commandValue, int status);
	}

	public enum eComAirStatus {
		eComAirStatus_DecodeCommand(0), eComAirStatus_CalibrationProcessSuccess(1), eComAirStatus_CalibrationProcessFailed(
				2), eComAirStatus_RecorderInitializationFailed(3), eComAirStatus_CalibrationTypeFailed(4);

		private final int val;

		eComAirStatus(int val) {
			this.val = val;
		}

		public int getVal() {
			return val;
		}
	}

	public enum eAudioDecodeMode {
		eDecodeMode_1Sec(0);

		private final int val;

		eAudioDecodeMode(int val) {
			this.val = val;
		}

		public int getVal() {
			return val;
		}
	}

	public enum eAudioEncodeMode {
		eEncodeMode_1Sec(0);

		private final int val;

		eAudioEncodeMode(int val) {
			this.val = val;
		}

		public int getVal() {
			return val;
		}
	}

	private DisplayCommandValueHelper helper = null;
	private boolean decoding = false;
	private boolean testing = false;
	private int recorderResourceType = 0;
	private int decodeMode = 0;
	private int encodeMode = 0;

	public void SetDisplayCommandValueHelper(DisplayCommandValueHelper helper) {
		this.helper = helper;
	}

	public void StartComAirDecodeProcess() {
		decoding = true;
	}

	public void StopComAirDecodeProcess() {
		decoding = false;
	}

	/**
	 * Nothing plays without the chip.
	 */
	public boolean IsComAirCmdPlaying() {
		return false;
	}

	public void TestComAirStatus(boolean savePcmLog) {
		testing = true;
		if (helper != null) {
			helper.getCommand(0, 0, eComAirStatus.eComAirStatus_CalibrationProcessSuccess.getVal());
		}
		testing = false;
	}

	public boolean getTestComAirStatus() {
		return testing;
	}

	public int GetComAirRecorderResourceType() {
		return recorderResourceType;
	}

	public void setRecorderResourceType(int type) {
		recorderResourceType = type;
	}

	public void SetComAirDecodeMode(int mode) {
		decodeMode = mode;
	}

	public void SetComAirEncodeMode(int mode) {
		encodeMode = mode;
	}
}
