/*
 * MemoryBufferStream is tested for exact-fit writes, refused overflows, rewinding, and filling
 * through a StreamPump.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MemoryBufferStreamTest {

	@Test
	public void anExactFitReadsBackWholeAndAgainAfterRestart() {
		MemoryBufferStream stream = new MemoryBufferStream(null, 0, 1000);
		byte[] chunk = new byte[300];
		// The writes are 300, 300, 300 and min(300, 100) = 100 bytes, which fills the 1000-byte
		// capacity exactly.
		for (int written = 0; written < 1000; written += 300) {
			for (int i = 0; i < chunk.length; i++)
				chunk[i] = (byte) (written + i);
			stream.write(chunk, Math.min(300, 1000 - written));
		}
		stream.setEOF();
		assertEquals(1000, stream.size());

		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < 1000; i++)
				assertEquals((byte) i, (byte) stream.read());
			assertEquals(-1, stream.read());
			stream.restart();
		}
	}

	@Test
	public void refusesAWriteThatDoesNotFit() {
		MemoryBufferStream stream = new MemoryBufferStream(null, 0, 1000);
		assertEquals(900, stream.write(new byte[900], 900));
		// 900 + 200 goes past the 1000-byte capacity, so write returns −1 and the size stays at
		// 900.
		assertEquals(-1, stream.write(new byte[200], 200));
		assertEquals(900, stream.size());
	}

	@Test
	public void aPumpIntoASmallerBufferDeliversEveryByteInOrder() throws Exception {
		byte[] sent = new byte[1000];
		for (int i = 0; i < sent.length; i++)
			sent[i] = (byte) i;
		MemoryBufferStream stream = new MemoryBufferStream(null, 0, 400);
		// The 1000 bytes cannot fit in a 400-byte buffer at once, yet every byte must be read back
		// in order, followed by −1.
		new StreamPump(null, new ByteArrayInputStream(sent), stream);
		Thread.sleep(200);
		for (int i = 0; i < sent.length; i++)
			assertEquals(sent[i], (byte) stream.read());
		assertEquals(-1, stream.read());
	}
}
