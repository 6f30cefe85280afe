/**
 * Holds bytes in a fixed array used as a ring buffer: write copies blocks in at writeOffset, read
 * takes one byte at readOffset, and unread counts the bytes between them. Read polls every
 * SLEEP_DELAY milliseconds while nothing is unread or while paused. It returns -1 once setEOF was
 * called and the data is drained. Restart replays the first size bytes from index 0.
 */
class MemoryBufferStream extends ByteBufferStream {

	int bufferSize;

	static final int SLEEP_DELAY = SLEEP_INTERVAL;

	int writeOffset = 0;

	int readOffset = 0;

	int unread = 0;

	int size = 0;

	int tag;

	boolean reachedEof = false;

	AbortCheck checker;

	byte data[];

	boolean verbose;

	boolean pausedFlag;

	// creates a ring buffer holding at most bufferSize unread bytes


	public MemoryBufferStream(AbortCheck checker, int tag, int bufferSize) {

		this.checker = checker;

		this.tag = tag;

		this.bufferSize = bufferSize;

		data = new byte[bufferSize];

		// reset clears the offsets, counters and EOF flag but leaves the contents of data in
		// place.
		reset();
	}


	@Override
	public int write(byte b[], int len) {

		// A block that would push unread past bufferSize is refused whole with -1 and nothing is
		// copied, so unread bytes are never overwritten.
		if (unread + len > bufferSize)
			return -1;

		synchronized (this) {
			if (writeOffset + len <= bufferSize) {
				System.arraycopy(b, 0, data, writeOffset, len);
			} else {
				System.out.println(decode(""));

				// Split copy: with bufferSize 10, writeOffset 8 and len 5, first is 2, bytes 0-1
				// go to data[8..9] and bytes 2-4 to data[0..2].
				int first = bufferSize - writeOffset;
				System.arraycopy(b, 0, data, writeOffset, first);
				System.arraycopy(b, first, data, 0, len - first);
			}

			// keep track of bytes in buffer for wrapping issues
			unread += len;
		}
		// keep track of writeoffset, for looping around
		writeOffset += len;

		// Only a strict excess wraps: offset 8 plus 5 becomes 13 - 10 = 3, while an exact 10 stays
		// 10 and the next write's split copy starts with first = 0.
		if (writeOffset > bufferSize)
			writeOffset -= bufferSize;

		if (size < writeOffset)
			size = writeOffset;

		return len;
	}


	@Override
	public int read() {

		if (unread == 0) {
			while (unread == 0) {

				if (reachedEof)
					break;

				try {
					Thread.sleep(SLEEP_DELAY);
				} catch (InterruptedException e) {
					// keep waiting for data
				}
			}
		}

		if (pausedFlag) {
			while (pausedFlag) {
				try {
					Thread.sleep(SLEEP_DELAY);
				} catch (InterruptedException e) {
					// keep waiting until resumed
				}
			}
		}

		if (reachedEof)
			if (unread == 0)
				return -1;

		int b;
		synchronized (this) {
			b = data[readOffset];
			unread--;
			// Masking turns the signed byte into 0-255, keeping -1 free for end of stream.
			b = b & 0xff;

			readOffset++;
		}
		// keep track of readoffset, for looping around
		if (readOffset >= bufferSize)
			readOffset -= bufferSize;

		// more bytes read than written: report end of stream
		if (unread < 0)
			return -1;

		return b;
	}


	@Override
	public void reset() {
		synchronized (this) {
			readOffset = writeOffset = unread = 0;

			reachedEof = false;

			size = 0;
		}
	}


	@Override
	public void setEOF() {
		reachedEof = true;

		if (verbose) {
			System.out.println(decode("") + tag);

			dump();
		}
		writeOffset = size;
	}


	@Override
	public synchronized void restart() {
		readOffset = 0;
		unread = size;

		if (verbose) {
			System.out.println(decode("") + unread);
		}
	}


	@Override
	public byte[] getBuffer() {
		return data;
	}


	@Override
	public int size() {
		return size;
	}


	public void setSize(int s) {
		size = s;
	}


	public void paused(boolean flag) {
		pausedFlag = flag;
	}


	public void dump() {
		System.out.println(decode("") + unread + decode("") + writeOffset + decode("") + readOffset + decode("") + size);
	}


	// strings are stored XOR-ed with a repeating five-value key
	private static String decode(String code) {
		char[] charArray = code.toCharArray();
		int index = 0;
		while (index < charArray.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 15;
				break;
			case 1:
				key = 114;
				break;
			case 2:
				key = 46;
				break;
			case 3:
				key = 38;
				break;
			default:
				key = 37;
				break;
			}
			charArray[index] = (char) (charArray[index] ^ key);
			index++;
		}
		return new String(charArray);
	}

}
