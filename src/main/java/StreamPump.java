import java.io.FileOutputStream;
import java.io.InputStream;

class StreamPump extends Thread {
	AudioStreamPlayer runner;
	InputStream input;
	ByteBufferStream buffer;
	FileOutputStream output;

	public StreamPump(AudioStreamPlayer player,
			InputStream inputStream, ByteBufferStream bufferStream) {
		runner = player;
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
			int i = input.read(chunk, 0, chunk.length);
			do {
				while (buffer.write(chunk, i) < 0)
					Thread.sleep(ByteBufferStream.SLEEP_INTERVAL);
				i = input.read(chunk, 0, chunk.length);
				Thread.yield();
			} while (i > 0);
		} catch (Exception ignored) {
		} finally {
			buffer.setEOF();
		}
	}
}
