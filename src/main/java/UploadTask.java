/*
 * Posts the byte record given to the constructor to an upload page on a background thread and
 * reports through static fields. run first posts through the host named by the Upload-Gateway
 * property, sending Upload-Server as X-Online-Host, and on any exception repeats the post straight
 * to Upload-Server. BattleState.uploadStatus becomes 1 after a completed post or 2 when both fail,
 * and responseId takes the response's "id" header.
 */
import java.io.DataOutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class UploadTask implements Runnable {

	private Thread worker;
	public static String responseId = null;
	/**
	 * Static, so constructing another UploadTask replaces the record for every instance.
	 */
	private static byte[] payload = null;

	public UploadTask(byte[] record) {
		payload = record;
	}

	/**
	 * The thread is created only when none exists; run clears it when it ends.
	 */
	public final void startUpload() {
		if (this.worker == null) {
			this.worker = new Thread(this);
		}

		if (this.worker != null) {
			this.worker.start();
		}

	}

	// Tries the gateway proxy first, then the server directly
	public final void run() {
		HttpConnection conn = null;

		try {
			String urlString = "http://" + BattleState.midlet.getAppProperty("Upload-Gateway")
					+ "/gamepoint/uploaddoc.jsp";
			Connection connection = null;
			if (urlString.startsWith("sms")) {
				connection = new XConnection();
			} else {
				// The third argument asks for timeout exceptions.
				connection = Connector.open(urlString, Connector.READ_WRITE, true);
			}

			conn = (HttpConnection) connection;
			// Through the gateway, this header names the server the request is meant for.
			conn.setRequestProperty("X-Online-Host", BattleState.midlet.getAppProperty("Upload-Server"));
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestMethod("POST");
			DataOutputStream dataOut = conn.openDataOutputStream();
			dataOut.write(payload);
			dataOut.close();
			// Can be null when the header is missing; the upload still counts as done.
			responseId = conn.getHeaderField("id");
			if (connection != null) {
				connection.close();
			}

			BattleState.uploadStatus = 1;
		} catch (Exception primaryError) {
			try {
				String urlString = "http://" + BattleState.midlet.getAppProperty("Upload-Server")
						+ "/gamepoint/uploaddoc.jsp";
				Connection connection = null;
				if (urlString.startsWith("sms")) {
					connection = new XConnection();
				} else {
					connection = Connector.open(urlString, Connector.READ_WRITE, true);
				}

				conn = (HttpConnection) connection;
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestMethod("POST");
				DataOutputStream dataOut = conn.openDataOutputStream();
				dataOut.write(payload);
				dataOut.close();
				responseId = conn.getHeaderField("id");
				if (connection != null) {
					connection.close();
				}

				BattleState.uploadStatus = 1;
			} catch (Exception fallbackError) {
				BattleState.uploadStatus = 2;
			}
		} finally {
			// Cleared so that a later startUpload creates a new thread.
			this.worker = null;
		}

	}
}
