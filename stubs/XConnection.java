import javax.microedition.io.Connection;

/**
 * Stand-in: the connection UploadTask builds for an address that starts with "sms". UploadTask
 * never has such an address, so this connection is created and never used; it holds nothing.
 */
public class XConnection implements Connection {

	public void close() {
	}
}
