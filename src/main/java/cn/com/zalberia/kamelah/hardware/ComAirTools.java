/*
 * Holds initialization and connection flags, both false; its constructor and initializer do
 * nothing.
 */
package cn.com.zalberia.kamelah.hardware;

public class ComAirTools {
	private boolean isInitialize = false;
	private boolean isConnected = false;

	public ComAirTools() {

	}

	public void InitializeComAir() {

	}

}
