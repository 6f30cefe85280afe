/*
 * Copies an input stream into a ByteBufferStream on a thread the constructor starts. It reads
 * 300-byte chunks and retries each write after a sleep while write returns a negative value.
 */
import java.io.FileOutputStream;
import java.io.InputStream;

class StreamPump extends Thread {
	AudioStreamPlayer player;
	InputStream input;
	ByteBufferStream buffer;
	FileOutputStream output;

	public StreamPump(AudioStreamPlayer player,
			InputStream inputStream, ByteBufferStream bufferStream) {
		this.player = player;
		input = inputStream;
		buffer = bufferStream;
		start();
	}

	public void run() {
		byte chunk[] = new byte[300];
		buffer.reset();
		Thread.currentThread().setPriority(
				Thread.currentThread().getPriority() + 1);
		try {
			int count = input.read(chunk, 0, chunk.length);
			do {
				while (buffer.write(chunk, count) < 0)
					Thread.sleep(ByteBufferStream.SLEEP_INTERVAL);
				count = input.read(chunk, 0, chunk.length);
				Thread.yield();
			} while (count > 0);
		} catch (Exception ignored) {
		} finally {
			// Runs in finally, so the buffer is marked ended even when a read or sleep throws.
			buffer.setEOF();
		}
	}
}
