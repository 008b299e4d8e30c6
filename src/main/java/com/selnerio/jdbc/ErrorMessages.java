package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * StringConstants.dat holds a short count, then one unsigned length byte per message, then the
 * message texts back to back.
 */
class ErrorMessages {
	private static byte[] messageLengths = null;
	private static DataInputStream messageStream = null;

	/**
	 * Message numbers are 1-based. The offset is the sum of the lengths of all earlier messages; with
	 * lengths 5, 7 and 3, message 3 starts at 12.
	 */
	private static int getOffset(int number) {
		int offset = 0;
		for (int i = 0; i < number - 1; i++)
			offset += Byte.toUnsignedInt(messageLengths[i]); // unsigned byte value
		return offset;
	}


	/**
	 * @return number of bytes read
	 */
	private static int readBytes(int skipLength, byte[] ba, int _offset, int _length)
			throws Exception {
		long skipped;
		int offset = 0;
		int length = _length;
		int totalRead = 0;
		try {
			// The skip is relative to the end of the length table. A short skip throws, which
			// produces the INTERNAL ERROR text.
			if ((skipped = messageStream.skip(skipLength)) != skipLength) {
				throw new Exception("skip(" + skipLength + ")==" + skipped);
			}
			while (length > 0) {                  // Keep reading until length is 0
				if (totalRead == -1) {
					break;
				}
				int bytesRead = messageStream.read(ba, offset, length);
				if (bytesRead != -1) {                // Keep reading when end of stream not is reached
					offset += bytesRead;
					length -= bytesRead;
					totalRead += bytesRead;              // Update totalRead with number of bytes read
				} else {
					break;                               // The data ended early: keep what was read
				}
			}
		} catch (IOException e) {
		}
		return totalRead;
	}

	/**
	 * @param number number of the message to get
	 */
	static synchronized String getMessage(int number) {

		// Open the resource and read the table of message lengths

		try {
			messageStream = new DataInputStream(ErrorMessages.class.getResourceAsStream("StringConstants.dat"));

			int count = messageStream.readShort();

			if (messageLengths == null) {
				messageLengths = new byte[count]; // Create messageLengths array
			}

			for (int i = 0; i < count; i++) {
				messageLengths[i] = messageStream.readByte(); // Set messageLengths array
			}

		} catch (Exception ex) { // resource missing or unreadable
		}

		// If messageLengths array is null, error messages is not initialized
		if (messageLengths == null) {
			// The table could not be loaded, so there is no text for any code.
			return "";
		}


		int offset = getOffset(number);
		int length = Byte.toUnsignedInt(messageLengths[number - 1]); // unsigned byte value
		byte[] chunk = new byte[length];
		try {
			int readBytes = readBytes(offset, chunk, 0, length);

			// Close the message stream once the text has been read

			try {
				messageStream.close();
			} catch (IOException ex) {
			}

			// Only the bytes actually read are decoded.
			return SelnerioErrors.decodeString(chunk, 0, readBytes);
			
		} catch (Exception ex) {
			return "INTERNAL ERROR Unable to obtain error text (" + ex.getMessage() + ")";
		}
	}
}
