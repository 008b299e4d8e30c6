package com.selnerio.jdbc;

import static com.selnerio.jdbc.StandIn.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

/** Distributed transactions through SelnerioXADataSource, its XAConnection and XAResource. */
public class XaTest {

	/** An XA connection to the database, which has a table T (I INT). */
	static XAConnection xa(String database) throws SQLException {
		// Going through source also creates T in this database.
		return source(database).getXAConnection();
	}

	static SelnerioXADataSource source(String database) throws SQLException {
		SelnerioXADataSource ds = new SelnerioXADataSource();
		ds.setServerName("localhost");
		ds.setPortNumber(StandIn.port());
		ds.setDatabaseName(database);
		ds.setUser("DEMO");
		ds.setPassword("demo");
		// IF NOT EXISTS lets source be called more than once for the same database.
		try (Connection c = connect(database); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS T (I INT)");
		}
		return ds;
	}

	static Xid xid(int branch) {
		// Format id and global id are fixed; only the branch byte tells branches apart.
		return new MimXid(0x1234, "global".getBytes(), new byte[] {(byte) branch});
	}

	/** The rows of T, as seen from a connection of its own. */
	static int rows(String database) throws SQLException {
		// A connection of its own sees only committed rows, never those of a branch that is open
		// or prepared.
		try (Connection c = connect(database); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM T")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Starts the branch, inserts a row into T in it and ends it. */
	static void work(XAConnection xc, Xid xid) throws Exception {
		XAResource r = xc.getXAResource();
		// TMNOFLAGS starts a new branch on the XA connection's handle.
		r.start(xid, XAResource.TMNOFLAGS);
		try (Statement s = xc.getConnection().createStatement()) {
			assertEquals(1, s.executeUpdate("INSERT INTO T VALUES (1)"));
		}
		r.end(xid, XAResource.TMSUCCESS);
	}

	/**
	 * Runs one branch through prepare and commit, and a second through prepare and rollback.
	 */
	@Test
	public void preparedBranchIsCommittedOrRolledBack() throws Exception {
		XAConnection xc = xa("XA1");
		XAResource r = xc.getXAResource();
		work(xc, xid(1));
		// The branch wrote a row, so prepare votes XA_OK rather than XA_RDONLY.
		assertEquals(XAResource.XA_OK, r.prepare(xid(1)));
		// A prepared branch is not yet visible to others.
		assertEquals(0, rows("XA1"));
		// false means two-phase commit of the prepared branch.
		r.commit(xid(1), false);
		assertEquals(1, rows("XA1"));

		work(xc, xid(2));
		assertEquals(XAResource.XA_OK, r.prepare(xid(2)));
		// Rolling back the prepared branch leaves the count at 1.
		r.rollback(xid(2));
		assertEquals(1, rows("XA1"));
		xc.close();
	}

	/**
	 * A branch prepared on one connection must be found and committed from another after the first
	 * is closed.
	 */
	@Test
	public void preparedBranchOutlivesItsConnectionAndIsRecovered() throws Exception {
		XAConnection first = xa("XA2");
		work(first, xid(3));
		assertEquals(XAResource.XA_OK, first.getXAResource().prepare(xid(3)));
		first.close();

		XAConnection second = xa("XA2");
		XAResource r = second.getXAResource();
		// TMSTARTRSCAN starts a scan that lists the prepared branch with the same format id,
		// global id and branch byte.
		Xid[] found = r.recover(XAResource.TMSTARTRSCAN);
		assertEquals(1, found.length);
		assertEquals(0x1234, found[0].getFormatId());
		assertArrayEquals("global".getBytes(), found[0].getGlobalTransactionId());
		assertArrayEquals(new byte[] {3}, found[0].getBranchQualifier());
		// The first call returned every branch, so ending the scan returns none.
		assertEquals(0, r.recover(XAResource.TMENDRSCAN).length);
		// One call may start and end a scan.
		assertEquals(1, r.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
		// Commits the recovered Xid from the second connection.
		r.commit(found[0], false);
		assertEquals(1, rows("XA2"));
		// A new scan finds nothing left in doubt.
		assertEquals(0, r.recover(XAResource.TMSTARTRSCAN).length);
		second.close();
	}

	@Test
	public void onePhaseCommitAndReadOnlyBranch() throws Exception {
		XAConnection xc = xa("XA3");
		XAResource r = xc.getXAResource();
		work(xc, xid(1));
		// true commits in one phase without prepare.
		r.commit(xid(1), true);
		assertEquals(1, rows("XA3"));

		// A branch that only reads has nothing to commit.
		r.start(xid(2), XAResource.TMNOFLAGS);
		try (Statement s = xc.getConnection().createStatement()) {
			s.executeQuery("SELECT COUNT(*) FROM T").close();
		}
		r.end(xid(2), XAResource.TMSUCCESS);
		// A branch that only read votes XA_RDONLY.
		assertEquals(XAResource.XA_RDONLY, r.prepare(xid(2)));
		// After a read-only vote the branch is already gone, so committing it gives XAER_NOTA.
		assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> r.commit(xid(2), false)).errorCode);
		xc.close();
	}

	@Test
	public void protocolErrorsComeBackAsXaCodes() throws Exception {
		XAConnection xc = xa("XA4");
		XAResource r = xc.getXAResource();
		// xid 9 was never started, so commit and rollback report XAER_NOTA.
		assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> r.commit(xid(9), false)).errorCode);
		assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> r.rollback(xid(9))).errorCode);
		// Ending a branch that was never started gives XAER_INVAL.
		assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class,
				() -> r.end(xid(9), XAResource.TMNOFLAGS)).errorCode);

		r.start(xid(1), XAResource.TMNOFLAGS);
		// One connection holds one active branch, so starting another is a protocol error.
		assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class,
				() -> r.start(xid(2), XAResource.TMNOFLAGS)).errorCode);
		// An active branch cannot be prepared before it is ended.
		assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> r.prepare(xid(1))).errorCode);
		r.end(xid(1), XAResource.TMSUSPEND);
		// A suspended branch must be resumed, not joined.
		assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class,
				() -> r.start(xid(1), XAResource.TMJOIN)).errorCode);
		r.start(xid(1), XAResource.TMRESUME);
		r.end(xid(1), XAResource.TMSUCCESS);
		// An ended branch cannot be started again as new.
		assertEquals(XAException.XAER_DUPID, assertThrows(XAException.class,
				() -> r.start(xid(1), XAResource.TMNOFLAGS)).errorCode);
		// Two-phase commit of a branch that was never prepared is refused, and so is forget.
		assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> r.commit(xid(1), false)).errorCode);
		assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> r.forget(xid(1))).errorCode);
		// Rollback of an ended branch that was never prepared succeeds.
		r.rollback(xid(1));

		// A branch ended as failed is rolled back, prepared or committed in one phase, after its
		// handle is closed too.
		Connection c = xc.getConnection();
		// Branches 3 and 4 each insert a row and are ended with TMFAIL.
		for (int branch = 3; branch <= 4; branch++) {
			r.start(xid(branch), XAResource.TMNOFLAGS);
			c.createStatement().executeUpdate("INSERT INTO T VALUES (1)");
			r.end(xid(branch), XAResource.TMFAIL);
		}
		c.close();
		// Prepare of a failed branch gives XA_RBROLLBACK, and so does one-phase commit.
		assertEquals(XAException.XA_RBROLLBACK, assertThrows(XAException.class, () -> r.prepare(xid(3))).errorCode);
		assertEquals(XAException.XA_RBROLLBACK, assertThrows(XAException.class, () -> r.commit(xid(4), true)).errorCode);
		// Neither failed branch left a row.
		assertEquals(0, rows("XA4"));
		xc.close();
	}

	/**
	 * Prepares 12 branches and checks that recover returns them over several calls.
	 */
	@Test
	public void recoverPagesThroughManyBranches() throws Exception {
		XAConnection xc = xa("XA5");
		XAResource r = xc.getXAResource();
		Statement s = xc.getConnection().createStatement();
		// Ids of the longest kind, so that one reply holds fewer than 12.
		byte[] global = new byte[64];
		for (int i = 0; i < 12; i++) {
			// The ids are all-zero bytes, so the format id i is all that tells the 12 branches
			// apart.
			Xid x = new MimXid(i, global, new byte[64]);
			r.start(x, XAResource.TMNOFLAGS);
			s.executeUpdate("INSERT INTO T VALUES (" + i + ")");
			r.end(x, XAResource.TMSUCCESS);
			r.prepare(x);
		}
		Xid[] page = r.recover(XAResource.TMSTARTRSCAN);
		assertTrue(page.length > 0 && page.length < 12);
		// TMNOFLAGS continues the open scan with the remaining branches.
		Xid[] rest = r.recover(XAResource.TMNOFLAGS);
		assertEquals(12, page.length + rest.length);
		// Once all are returned, further calls and the end of the scan return none.
		assertEquals(0, r.recover(XAResource.TMNOFLAGS).length);
		assertEquals(0, r.recover(XAResource.TMENDRSCAN).length);
		for (Xid x : page)
			r.rollback(x);
		for (Xid x : rest)
			r.commit(x, false);
		// Each branch inserted one row, so the count equals the number of committed branches.
		assertEquals(rest.length, rows("XA5"));
		xc.close();
	}

	/**
	 * Checks isSameRM against the same database with other credentials and against another
	 * database, then the per-resource timeout.
	 */
	@Test
	public void sameResourceManagerAndTimeout() throws Exception {
		// The same server and database make the same resource manager, whoever logs in.
		XAConnection a = xa("XA6"), b = source("XA6").getXAConnection("SYSADM", "secret"), c = xa("XA7");
		XAResource r = a.getXAResource();
		assertTrue(r.isSameRM(b.getXAResource()));
		assertFalse(r.isSameRM(c.getXAResource()));
		// isSameRM returns false for null.
		assertFalse(r.isSameRM(null));

		// The timeout is accepted and read back from this resource.
		assertTrue(r.setTransactionTimeout(30));
		assertEquals(30, r.getTransactionTimeout());
		// b's timeout stays 0, so the timeout belongs to each resource, not to the manager.
		assertEquals(0, b.getXAResource().getTransactionTimeout());
		// A negative timeout is refused with XAER_INVAL.
		assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class, () -> r.setTransactionTimeout(-1)).errorCode);
		a.close();
		b.close();
		c.close();
	}
}
