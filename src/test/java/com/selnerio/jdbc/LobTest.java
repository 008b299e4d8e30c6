/*
 * Stores BLOB and CLOB values through the PreparedStatement setters and reads them back through
 * Blob, Clob, streams and readers, checking content, lengths, positions and error codes. The bytes
 * and text helpers seed Random with fixed values, so any call with the same length returns the
 * same data and a test can compare what it wrote with what comes back. Many sizes and
 * surrogate-pair placements are chosen so that reads cross the buffer and packet sizes named in
 * the tests' comments. The last test checks how long locators stay readable within a transaction.
 */
package com.selnerio.jdbc;

import static com.selnerio.jdbc.StandIn.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** BLOB and CLOB values against the stand-in server: locators, LOB reads and writes (115/116/143/144). */
public class LobTest {

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// The fixed seed makes the content depend only on n.
		new Random(7).nextBytes(b);
		return b;
	}

	/** n chars of Latin, Greek, Cyrillic and CJK text. */
	static String text(int n) {
		// Every character of this alphabet is a single UTF-16 char, so the result has no surrogate
		// pairs. Its characters take one to three bytes in UTF-8.
		String alphabet = "abc é ΑΒΓδεζ Жизнь 漢字かな";
		Random r = new Random(1);
		StringBuilder sb = new StringBuilder(n);
		// One char is added per pass, so the result is exactly n chars long.
		while (sb.length() < n)
			sb.append(alphabet.charAt(r.nextInt(alphabet.length())));
		return sb.toString();
	}

	static String read(Reader r) throws IOException {
		StringWriter w = new StringWriter();
		// transferTo drains the reader to its end.
		r.transferTo(w);
		return w.toString();
	}

	@Test
	public void streamsWrittenThroughSettersReadBackEqual() throws Exception {
		// 200 * 1024 is 204800 bytes.
		byte[] bytes = bytes(200 * 1024);
		String text = text(100000);
		try (Connection c = connect("LOB_MAIN"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DOCS (ID INT PRIMARY KEY, B BLOB, C CLOB)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO DOCS VALUES (1, ?, ?)")) {
				ps.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
				ps.setCharacterStream(2, new StringReader(text), text.length());
				assertEquals(1, ps.executeUpdate());
			}
			// Each LOB is selected twice, so columns 3 and 4 are read as streams of their own,
			// apart from the Blob and Clob of columns 1 and 2.
			try (ResultSet rs = s.executeQuery("SELECT B, C, B, C FROM DOCS")) {
				assertTrue(rs.next());
				assertEquals(Types.BLOB, rs.getMetaData().getColumnType(1));
				assertEquals(Types.CLOB, rs.getMetaData().getColumnType(2));
				Blob b = rs.getBlob(1);
				assertEquals(bytes.length, b.length());
				// Blob positions start at 1, so this reads the whole value.
				assertArrayEquals(bytes, b.getBytes(1, bytes.length));
				assertArrayEquals(bytes, b.getBinaryStream().readAllBytes());
				Clob cl = rs.getClob(2);
				assertEquals(text.length(), cl.length());
				assertEquals(text, cl.getSubString(1, text.length()));
				assertEquals(text, read(cl.getCharacterStream()));
				assertArrayEquals(bytes, rs.getBinaryStream(3).readAllBytes());
				assertEquals(text, read(rs.getCharacterStream(4)));
			}
		}
	}

	@Test
	public void everySetterStoresItsValue() throws Exception {
		// Row IDs 1 to 6 each use a different way to set the value. The expected arrays below list
		// them in the same order.
		byte[] big = bytes(70000), small = {1, 2, 3};
		String text = text(30000), brief = "ΑΒΓ text";
		try (Connection c = connect("LOB_SETTERS"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DOCS (ID INT PRIMARY KEY, B BLOB, C CLOB)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO DOCS VALUES (?, ?, ?)")) {
				// Streams of no length and of a long length are measured before they are sent.
				ps.setInt(1, 1);
				ps.setBinaryStream(2, new ByteArrayInputStream(big));
				ps.setCharacterStream(3, new StringReader(text));
				ps.executeUpdate();
				ps.setInt(1, 2);
				ps.setBlob(2, new ByteArrayInputStream(big), big.length);
				ps.setClob(3, new StringReader(text), text.length());
				ps.executeUpdate();
				// Large values go by 115/144 chunks, small ones ride in the row; text by its UTF-8 bytes.
				ps.setInt(1, 3);
				ps.setBytes(2, big);
				ps.setString(3, text);
				ps.executeUpdate();
				ps.setInt(1, 4);
				ps.setBytes(2, small);
				ps.setCharacterStream(3, new StringReader(brief), brief.length());
				ps.executeUpdate();
				ps.setInt(1, 5);
				ps.setNull(2, Types.BLOB);
				// "café" in ISO-8859-1 is 4 bytes, one of them for é, so length 4 covers the whole
				// string.
				ps.setAsciiStream(3, new ByteArrayInputStream("café".getBytes(StandardCharsets.ISO_8859_1)), 4);
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("SELECT B, C FROM DOCS WHERE ID = 1");
					PreparedStatement ps = c.prepareStatement("INSERT INTO DOCS VALUES (6, ?, ?)")) {
				assertTrue(rs.next());
				// Passes the Blob and Clob of an open result set straight into another insert, so
				// row 6 should equal row 1.
				ps.setBlob(1, rs.getBlob(1));
				ps.setClob(2, rs.getClob(2));
				ps.executeUpdate();
			}
			// Index i holds the expected values for ID i+1, which matches ORDER BY ID. The null
			// entry is row 5, set with setNull.
			byte[][] blobs = {big, big, big, small, null, big};
			String[] clobs = {text, text, text, brief, "café", text};
			try (ResultSet rs = s.executeQuery("SELECT ID, B, C, OCTET_LENGTH(B), CHAR_LENGTH(C) FROM DOCS ORDER BY ID")) {
				for (int i = 0; i < blobs.length; i++) {
					assertTrue(rs.next());
					String row = "row " + rs.getInt(1);
					Blob b = rs.getBlob(2);
					if (blobs[i] == null)
						assertNull(row, b);
					else
						assertArrayEquals(row, blobs[i], b.getBytes(1, (int) b.length()));
					// Asks for Integer.MAX_VALUE chars, more than any value holds, and expects the
					// whole value back.
					assertEquals(row, clobs[i], rs.getClob(3).getSubString(1, Integer.MAX_VALUE));
					// The server's CHAR_LENGTH must match Java's length. This holds because none
					// of these strings contains a surrogate pair.
					assertEquals(row, clobs[i].length(), rs.getInt(5));
				}
			}
		}
	}

	@Test
	public void partsPositionsAndConversions() throws Exception {
		byte[] bytes = bytes(200 * 1024);
		String text = text(100000);
		try (Connection c = connect("LOB_PARTS"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DOCS (B BLOB, C CLOB, A CLOB)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO DOCS VALUES (?, ?, ?)")) {
				ps.setBytes(1, bytes);
				ps.setString(2, text);
				ps.setString(3, "plain ascii");
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("SELECT B, C, A, A, B, C FROM DOCS")) {
				assertTrue(rs.next());
				// More than one 60000-byte read, from inside the value.
				assertArrayEquals(Arrays.copyOfRange(bytes, 10, 100010), rs.getBlob(1).getBytes(11, 100000));
				Clob cl = rs.getClob(2);
				// Position 70001 with 20000 chars matches substring(70000, 90000).
				assertEquals(text.substring(70000, 90000), cl.getSubString(70001, 20000));
				String pattern = text.substring(81000, 81012);
				// Searching from position 5001 corresponds to indexOf from index 5000. The +1
				// converts the index to a position. indexOf gives the first match, which may come
				// before offset 81000.
				assertEquals(text.indexOf(pattern, 5000) + 1, cl.position(pattern, 5001));
				// Column A holds only ASCII, so its ASCII stream is checked by decoding it as
				// US-ASCII.
				assertEquals("plain ascii", new String(rs.getAsciiStream(3).readAllBytes(), StandardCharsets.US_ASCII));
				assertEquals("plain ascii", new String(rs.getClob(4).getAsciiStream().readAllBytes(), StandardCharsets.US_ASCII));
				// getObject on a BLOB column returns a Blob, and on a CLOB column it returns a
				// Clob, as the next line uses.
				assertTrue(rs.getObject(5) instanceof Blob);
				assertEquals(text.substring(0, 10), ((Clob) rs.getObject(6)).getSubString(1, 10));
				// The driver's own answers: no Blob.position, no getString or getBytes of a LOB.
				Blob b = rs.getBlob(5);
				assertEquals(-22000, assertThrows(com.selnerio.jdbc.SQLException.class,
						() -> b.position(new byte[] {1}, 1)).getErrorCode());
				assertEquals(-22006, assertThrows(com.selnerio.jdbc.SQLException.class,
						() -> rs.getString(6)).getErrorCode());
				assertEquals(-22006, assertThrows(com.selnerio.jdbc.SQLException.class,
						() -> rs.getBytes(5)).getErrorCode());
			}
		}
	}

	@Test
	public void supplementaryCharactersAcrossBufferEdges() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each cycle of six steps adds a pair and five x's, 7 chars. After 14285 cycles the text
		// is 99995 chars, and the pair and three x's that follow bring it to exactly 100000.
		for (int k = 0; sb.length() < 100000; k++)
			sb.append(k % 6 == 0 ? "\uD83D\uDE00" : "x");
		// "fifteen chars: " is 15 chars, so the pair sits at indexes 15 and 16. A 16-char read
		// therefore ends with the high surrogate.
		String text = sb.toString(), brief = "fifteen chars: \uD83D\uDE00 end";
		try (Connection c = connect("LOB_PAIRS"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DOCS (C CLOB, D CLOB)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO DOCS VALUES (?, ?)")) {
				ps.setCharacterStream(1, new StringReader(text));
				ps.setString(2, brief);
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("SELECT C, D FROM DOCS")) {
				assertTrue(rs.next());
				assertTrue("a pair cut by a 4083-char read is sent whole", text.equals(rs.getClob(1).getSubString(1, text.length())));
				// A 16-char read ends between the pair's halves.
				Reader r = rs.getCharacterStream(2);
				char[] buf = new char[16];
				StringBuilder back = new StringBuilder();
				// Appends only the n chars each read returned, until read reports -1.
				for (int n; (n = r.read(buf)) >= 0;)
					back.append(buf, 0, n);
				assertEquals(brief, back.toString());
			}
		}
	}

	@Test
	public void positionsAfterPairsAndOfLongPatternsAgreeWithGetSubString() throws Exception {
		// The alphabet has no 'x', so other differs from pattern only in its last char.
		String pattern = text(22000), other = pattern.substring(0, 21999) + "x";
		// Each "x" plus a pair is 3 chars, and 10000 of them fill 30000 chars. The pattern
		// therefore starts at position 30001.
		String text = "x\uD83D\uDE00".repeat(10000) + pattern + "end";
		try (Connection c = connect("LOB_POSITION"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DOCS (C CLOB, P CLOB, O CLOB)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO DOCS VALUES (?, ?, ?)")) {
				ps.setString(1, text);
				ps.setString(2, pattern);
				ps.setString(3, other);
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("SELECT C, P, O FROM DOCS")) {
				assertTrue(rs.next());
				Clob cl = rs.getClob(1);
				assertEquals(text.length(), cl.length());
				// A pattern longer than the 10000 chars searched at once; a difference in its last chunk.
				assertEquals(30001, cl.position(rs.getClob(2), 1));
				// -1 means no match. Here the 21999 matching chars are not enough.
				assertEquals(-1, cl.position(rs.getClob(3), 1));
				String part = pattern.substring(500, 512);
				long at = cl.position(part, 1);
				// The expected position comes from indexOf on the same text, so an earlier
				// occurrence of part would give the same answer on both sides.
				assertEquals(text.indexOf(part) + 1, at);
				assertEquals(part, cl.getSubString(at, part.length()));
			}
		}
	}

	@Test
	public void longPatternsMatchOnlyWhole() throws Exception {
		// The pattern is 12000 chars: 10000 'a' followed by 2000 'b'.
		String a = "a".repeat(10000), pattern = a + "b".repeat(2000);
		try (Connection c = connect("LOB_LONG_PATTERN"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DOCS (P CLOB, C CLOB, D CLOB)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO DOCS VALUES (?, ?, ?)")) {
				ps.setString(1, pattern);
				ps.setString(2, "a" + pattern);
				ps.setString(3, "x" + a);
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("SELECT P, C, D FROM DOCS")) {
				assertTrue(rs.next());
				// The match right after a rejected candidate is found; a pattern running past the end is none.
				assertEquals(2, rs.getClob(2).position(rs.getClob(1), 1));
				// D is 10001 chars, shorter than the 12000-char pattern, so no match fits.
				assertEquals(-1, rs.getClob(3).position(rs.getClob(1), 1));
			}
		}
	}

	@Test
	public void blobStreamReadsByteByByteSkipsAndReadsAcrossPackets() throws Exception {
		byte[] bytes = bytes(200 * 1024);
		try (Connection c = connect("LOB_STREAM"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DOCS (B BLOB)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO DOCS VALUES (?)")) {
				ps.setBytes(1, bytes);
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("SELECT B FROM DOCS")) {
				assertTrue(rs.next());
				InputStream in = rs.getBlob(1).getBinaryStream();
				// Past the first 4096 bytes that single-byte reads cache.
				for (int i = 0; i < 5000; i++)
					assertEquals(bytes[i] & 0xFF, in.read());
				// A skip inside the cache, one read into the next 64500-byte packet, a skip inside that.
				assertEquals(10, in.skip(10));
				byte[] part = new byte[100000];
				// Expects the single read to fill all 100000 bytes, across the packet boundary.
				assertEquals(part.length, in.read(part));
				assertArrayEquals(Arrays.copyOfRange(bytes, 5010, 105010), part);
				// The stream is now at offset 105010, and this skip brings it to 105020.
				assertEquals(10, in.skip(10));
				assertArrayEquals(Arrays.copyOfRange(bytes, 105020, bytes.length), in.readAllBytes());
			}
		}
	}

	@Test
	public void textStreamsResetToTheMarkAndGiveWholePairs() throws Exception {
		String pair = "\uD83D\uDE00", text = text(30001);
		try (Connection c = connect("LOB_TEXT_STREAMS"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DOCS (V VARCHAR(20), W VARCHAR(20), C CLOB, D CLOB)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO DOCS VALUES (?, ?, ?, ?)")) {
				ps.setString(1, "abcdef");
				ps.setString(2, "ab" + pair);
				ps.setString(3, "ab" + pair);
				ps.setString(4, text);
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("SELECT V, W, C, D, W FROM DOCS")) {
				assertTrue(rs.next());
				// Two bytes a character: the mark is after "ab".
				InputStream u = rs.getUnicodeStream(1);
				u.readNBytes(4);
				u.mark(10);
				u.readNBytes(2);
				u.reset();
				assertArrayEquals(new byte[] {0, 'c'}, u.readNBytes(2));
				// A mark before a pair, a reset after its high surrogate, then an array read at the end.
				for (int i = 2; i <= 3; i++) {
					Reader r = i == 2 ? rs.getCharacterStream(2) : rs.getClob(3).getCharacterStream();
					assertEquals(2, r.skip(2));
					r.mark(5);
					assertEquals(pair.charAt(0), r.read());
					r.reset();
					assertEquals(pair.charAt(0), r.read());
					char[] buf = new char[4];
					// After the reset and the high surrogate, only the low surrogate remains, so
					// the array read returns 1.
					assertEquals(1, r.read(buf));
					assertEquals(pair.charAt(1), buf[0]);
				}
				// Array reads, then single chars to the end.
				Reader r = rs.getClob(4).getCharacterStream();
				char[] buf = new char[100];
				StringBuilder back = new StringBuilder();
				// Reads at most 100 chars at a time until at least 29900 are in. This stays below
				// the 30001 total, so read never returns -1 here.
				while (back.length() < 29900)
					back.append(buf, 0, r.read(buf));
				// Takes the remaining chars one at a time. The limit of 300 only bounds the loop
				// if the stream never ends.
				for (int ch, i = 0; i < 300 && (ch = r.read()) >= 0; i++)
					back.append((char) ch);
				assertEquals(text, back.toString());
				// One-char array reads of a pair.
				Reader one = rs.getCharacterStream(5);
				back.setLength(0);
				// Each one-char read must return a single UTF-16 char, so the pair comes back in
				// two reads. The limit of 8 bounds the loop.
				for (int n, i = 0; i < 8 && (n = one.read(buf, 0, 1)) >= 0; i++)
					back.append(buf, 0, n);
				assertEquals("ab" + pair, back.toString());
			}
		}
	}

	@Test
	public void locatorsLastTheirTransaction() throws Exception {
		byte[] bytes = bytes(100000);
		try (Connection c = connect("LOB_TX"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DOCS (ID INT, B BLOB)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO DOCS VALUES (?, ?)")) {
				for (int i = 1; i <= 2; i++) {
					ps.setInt(1, i);
					ps.setBytes(2, bytes);
					ps.executeUpdate();
				}
			}
			// With autocommit off, the locators read below stay within one open transaction until
			// the commit.
			c.setAutoCommit(false);
			ResultSet rs = s.executeQuery("SELECT B FROM DOCS ORDER BY ID");
			assertTrue(rs.next());
			Blob first = rs.getBlob(1);
			InputStream in = first.getBinaryStream();
			assertEquals(bytes[0] & 0xFF, in.read());
			// The next row does not end the first row's locator: its stream and Blob read on.
			assertTrue(rs.next());
			assertArrayEquals(Arrays.copyOfRange(bytes, 1, bytes.length), in.readNBytes(bytes.length));
			InputStream second = rs.getBlob(1).getBinaryStream();
			assertEquals(bytes[0] & 0xFF, second.read());
			assertArrayEquals(Arrays.copyOf(bytes, 10), first.getBytes(1, 10));
			c.commit();
			// After the commit, the stream of the second row fails. Its IOException wraps the
			// driver's SQLException with code -22076.
			IOException closed = assertThrows(IOException.class, () -> second.read());
			assertEquals(-22076, ((SQLException) closed.getCause()).getErrorCode());
			// The server dropped the locator with the transaction.
			assertEquals(-10570, assertThrows(com.selnerio.jdbc.SQLException.class,
					() -> first.getBytes(1, 10)).getErrorCode());
		}
	}
}
