import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes the driver's error resources from the error table (src/main/errors/errors.txt):
 * StringConstants.dat (short count, one unsigned length byte per message number, then the
 * ISO-8859-1 texts back to back; numbers without a text get length 0) and ErrorMappings.dat
 * (short count, then per code a short code, a short message number and 5 bytes of SQLSTATE).
 *
 * Usage: java ErrorTables.java table output-directory
 */
public class ErrorTables {
	public static void main(String[] args) throws IOException {
		TreeMap<Integer, String> texts = new TreeMap<>();
		List<String[]> mappings = new ArrayList<>();
		int lineNumber = 0;
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			lineNumber++;
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", 4);
			if (f.length != 4)
				throw new IOException(args[0] + ":" + lineNumber + ": expected 4 fields");
			int number = Integer.parseInt(f[0].trim());
			String code = f[1].trim(), state = f[2].trim(), text = f[3].trim();
			if (number < 1 || texts.put(number, text) != null)
				throw new IOException(args[0] + ":" + lineNumber + ": bad or repeated message number " + number);
			if (!text.chars().allMatch(c -> c < 256) || text.length() > 255)
				throw new IOException(args[0] + ":" + lineNumber + ": text not ISO-8859-1 or over 255 bytes");
			if (code.length() > 0) {
				if (state.length() != 5)
					throw new IOException(args[0] + ":" + lineNumber + ": SQLSTATE must have 5 characters");
				mappings.add(new String[] { code, String.valueOf(number), state });
			}
		}

		Path dir = Files.createDirectories(Paths.get(args[1]));
		int count = texts.lastKey();
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				Files.newOutputStream(dir.resolve("StringConstants.dat"))))) {
			out.writeShort(count);
			for (int i = 1; i <= count; i++)
				out.writeByte(texts.getOrDefault(i, "").length());
			for (int i = 1; i <= count; i++)
				out.write(texts.getOrDefault(i, "").getBytes(StandardCharsets.ISO_8859_1));
		}
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				Files.newOutputStream(dir.resolve("ErrorMappings.dat"))))) {
			out.writeShort(mappings.size());
			for (String[] m : mappings) {
				out.writeShort(Short.parseShort(m[0]));
				out.writeShort(Short.parseShort(m[1]));
				out.write(m[2].getBytes(StandardCharsets.US_ASCII));
			}
		}
	}
}
