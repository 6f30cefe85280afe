/*
 * Abstract InputStream base for buffers that take byte blocks through write and give them back
 * byte by byte through read; clearing, rewinding and end-of-stream handling are left to each
 * subclass.
 */
import java.io.InputStream;

abstract class ByteBufferStream extends InputStream {

	boolean debug = false;

	AbortCheck abortCheck;
	byte buffer[];

	boolean eof;

	int capacity, id;

	int readPos = 0, writePos = 0;

	static final int SLEEP_INTERVAL = 50;

	boolean paused;


  public abstract int write(byte wb[], int len);


  public abstract int read();


  public abstract void reset();


  public abstract void setEOF();


  public abstract void restart();


  public abstract byte[] getBuffer();


  public abstract int size();

  int count = 0;
  int available = 0;

}
