package cn.com.zalberia.kamelah.tools.common;

/**
 * State of the camera screen: the chosen mode, flash, timer and camera, and what the open camera
 * supports.
 */
public class SettingBean {

	private int language = 0;	// 0 simplified Chinese, 1 traditional Chinese, 2 English, 3 Japanese, 4 German
	private int mode = 0;	// 0 single shot, 1 continuous shooting, 2 split shot
	private int status = 0;	// 0 photo; any other value records video
	private int flashMode = 0;	// 0 auto, 1 on, 2 off
	private boolean countdownON = false;
	private int countDownTime = 0;	// seconds: 0, 3, 5 or 10
	private int cameraPosition = 0;	// camera facing: 0 back, 1 front
	private int cameraIndex = -1;	// explicit camera id; -1 means none chosen
	private int cameraDegree = 0;	// orientation of the open camera's sensor
	private int screenDegree = 0;	// how the phone is held: 0, 90, 180 or 270
	private int cropScale = 0;	// 0 is 1:1, 1 is 4:3, 2 is 16:9
	private boolean supportZoom = false;
	private boolean supportSmoothZoom = false;
	private int maxZoom = 0;
	private boolean supportAutoFocus = false;
	private boolean supportFlashMode = false;
	private boolean hasFrontCamera = false;

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public int get_Mode() {
		return mode;
	}

	public void set_Mode(int mode) {
		this.mode = mode;
	}

	public int get_Status() {
		return status;
	}

	public void set_Status(int status) {
		this.status = status;
	}

	public int get_Flash_Mode() {
		return flashMode;
	}

	public void set_Flash_Mode(int flashMode) {
		this.flashMode = flashMode;
	}

	public boolean isCountdownON() {
		return countdownON;
	}

	public void setCountdownON(boolean countdownON) {
		this.countdownON = countdownON;
	}

	public int getCountDownTime() {
		return countDownTime;
	}

	public void setCountDownTime(int countDownTime) {
		this.countDownTime = countDownTime;
	}

	public int get_Camera_Position() {
		return cameraPosition;
	}

	public void set_Camera_Position(int cameraPosition) {
		this.cameraPosition = cameraPosition;
	}

	public int get_Camera_index() {
		return cameraIndex;
	}

	public int getCameraDegree() {
		return cameraDegree;
	}

	public void setCameraDegree(int cameraDegree) {
		this.cameraDegree = cameraDegree;
	}

	public int getScreenDegree() {
		return screenDegree;
	}

	public void setScreenDegree(int screenDegree) {
		this.screenDegree = screenDegree;
	}

	public int getCropScale() {
		return cropScale;
	}

	public boolean isSupportZoom() {
		return supportZoom;
	}

	public void setSupportZoom(boolean supportZoom) {
		this.supportZoom = supportZoom;
	}

	public boolean isSupportSmoothZoom() {
		return supportSmoothZoom;
	}

	public void setSupportSmoothZoom(boolean supportSmoothZoom) {
		this.supportSmoothZoom = supportSmoothZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

	public boolean isSupportAutoFocus() {
		return supportAutoFocus;
	}

	public void setSupportAutoFocus(boolean supportAutoFocus) {
		this.supportAutoFocus = supportAutoFocus;
	}

	public boolean isSupportFlashMode() {
		return supportFlashMode;
	}

	public void setSupportFlashMode(boolean supportFlashMode) {
		this.supportFlashMode = supportFlashMode;
	}

	public boolean is_hasFrontCamera() {
		return hasFrontCamera;
	}

	public void set_hasFrontCamera(boolean hasFrontCamera) {
		this.hasFrontCamera = hasFrontCamera;
	}
}
