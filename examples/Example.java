import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects to the server named by the first argument (default jdbc:selnerio://localhost:1360/DEMO),
 * creates a table, inserts a few rows, queries them and prints them.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "jdbc:selnerio://localhost:1360/DEMO";
		try (Connection c = DriverManager.getConnection(url, "DEMO", "demo");
		     Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS FRUIT");
			s.execute("CREATE TABLE FRUIT (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), PRICE DECIMAL(6,2))");
			int added = s.executeUpdate("INSERT INTO FRUIT VALUES (1, 'apple', 1.25), (2, 'pear', 2.40), (3, 'plum', 0.95)");
			System.out.println(added + " rows inserted");
			try (ResultSet rs = s.executeQuery("SELECT ID, NAME, PRICE FROM FRUIT ORDER BY ID")) {
				while (rs.next())
					System.out.println(rs.getInt(1) + "  " + rs.getString(2) + "  " + rs.getBigDecimal(3));
			}
		}
	}
}
