package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Test;

/** The javax.sql entry points: data sources, pooled connections and their events, the JNDI reference. */
public class DataSourceTest {

	static <T extends SelnerioDataSource> T configure(T ds) {
		ds.setServerName("localhost");
		ds.setPortNumber(StandIn.port());
		ds.setDatabaseName("DEMO");
		ds.setUser("DEMO");
		ds.setPassword("demo");
		return ds;
	}

	/** Records the events a pooled connection sends, as "closed" or "error <code>". */
	static class Events implements ConnectionEventListener {
		final List<String> heard = new ArrayList<>();

		public void connectionClosed(ConnectionEvent e) {
			heard.add("closed");
		}

		public void connectionErrorOccurred(ConnectionEvent e) {
			heard.add("error " + e.getSQLException().getErrorCode());
		}
	}

	@Test
	public void dataSourceConfiguredBySettersConnects() throws Exception {
		SelnerioDataSource ds = configure(new SelnerioDataSource());
		java.sql.Connection c = ds.getConnection();
		assertTrue(c.isValid(2));
		assertEquals("DEMO", c.getMetaData().getUserName());
		c.close();
		assertTrue(c.isClosed());

		// The given user overrides the data source's; a service overrides the port number.
		ds.setPortNumber(1);
		ds.setService(String.valueOf(StandIn.port()));
		c = ds.getConnection("SYSADM", "secret");
		assertEquals("SYSADM", c.getMetaData().getUserName());
		c.close();
	}

	@Test
	public void missingDatabaseNameIsRefused() {
		SelnerioDataSource ds = configure(new SelnerioDataSource());
		ds.setDatabaseName("");
		assertEquals(-22091, assertThrows(com.selnerio.jdbc.SQLException.class,
				() -> ds.getConnection().close()).getErrorCode());
	}

	@Test
	public void pooledConnectionReusesItsSessionAndTellsListenersOfTheClose() throws Exception {
		PooledConnection pc = configure(new SelnerioConnectionPoolDataSource()).getPooledConnection();
		Events events = new Events();
		pc.addConnectionEventListener(events);

		Connection first = (Connection) pc.getConnection();
		assertTrue(first.isValid(2));
		Transport socket = first.chan;
		int firstUser = first.userId;
		first.close();
		assertEquals(List.of("closed"), events.heard);
		// A second close of the same handle does nothing; the handle is closed for the application.
		first.close();
		assertEquals(List.of("closed"), events.heard);
		assertTrue(first.isClosed());

		// The second handle logs in again on the same channel; the first one is finished.
		Connection second = (Connection) pc.getConnection();
		assertNotSame(first, second);
		assertSame(socket, second.chan);
		assertNotEquals(firstUser, second.userId);
		assertTrue(first.isClosed());
		assertTrue(second.isValid(2));

		pc.removeConnectionEventListener(events);
		second.close();
		assertEquals(1, events.heard.size());

		pc.close();
		assertTrue(second.isClosed());
		assertEquals(-22073, assertThrows(com.selnerio.jdbc.SQLException.class, pc::getConnection).getErrorCode());
	}

	@Test
	public void pooledConnectionTellsListenersOfALostSession() throws Exception {
		PooledConnection pc = configure(new SelnerioConnectionPoolDataSource()).getPooledConnection();
		Events events = new Events();
		pc.addConnectionEventListener(events);
		Connection c = (Connection) pc.getConnection();

		// The socket under the driver goes away, as when the network drops.
		java.lang.reflect.Field f = SocketTransport.class.getDeclaredField("socket");
		f.setAccessible(true);
		((Socket) f.get(c.chan)).close();

		assertFalse(c.isValid(2));
		assertEquals(List.of("error -22013"), events.heard);
		assertTrue(c.isClosed());
		// What a pool does on hearing the error.
		pc.close();

		// The server ends the session: the driver reads the end of the stream.
		pc = configure(new SelnerioConnectionPoolDataSource()).getPooledConnection();
		pc.addConnectionEventListener(events);
		c = (Connection) pc.getConnection();
		((Socket) f.get(c.chan)).shutdownInput();
		assertFalse(c.isValid(2));
		assertEquals(List.of("error -22013", "error -22015"), events.heard);
		assertTrue(c.isClosed());
		pc.close();
	}

	@Test
	public void plainConnectionsAreRefusedByThePoolDataSource() {
		SelnerioConnectionPoolDataSource ds = configure(new SelnerioConnectionPoolDataSource());
		assertEquals(-22074, assertThrows(com.selnerio.jdbc.SQLException.class, ds::getConnection).getErrorCode());
	}

	@Test
	public void referenceRoundTripsThroughTheFactory() throws Exception {
		SelnerioConnectionPoolDataSource ds = configure(new SelnerioConnectionPoolDataSource());
		ds.setDescription("pool");
		ds.setService(String.valueOf(StandIn.port()));
		ds.setProtocol("");
		Reference ref = ds.getReference();
		assertEquals("com.selnerio.jdbc.SelnerioFactory", ref.getFactoryClassName());

		Object made = ((javax.naming.spi.ObjectFactory) Class.forName(ref.getFactoryClassName())
				.getDeclaredConstructor().newInstance()).getObjectInstance(ref, null, null, null);
		assertEquals(SelnerioConnectionPoolDataSource.class, made.getClass());
		assertEquals(ref, ((SelnerioDataSource) made).getReference());
		((SelnerioConnectionPoolDataSource) made).getPooledConnection().close();

		assertEquals(null, new SelnerioFactory().getObjectInstance(
				new Reference("java.lang.String", "com.selnerio.jdbc.SelnerioFactory", null), null, null, null));
	}

	@Test
	public void beanInfoGivesAnIconOfEachKindAndSize() throws Exception {
		for (Class<?> c : new Class<?>[] { SelnerioDataSource.class, SelnerioConnectionPoolDataSource.class,
				SelnerioXADataSource.class }) {
			java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo(c);
			for (int kind = java.beans.BeanInfo.ICON_COLOR_16x16; kind <= java.beans.BeanInfo.ICON_MONO_32x32; kind++) {
				java.awt.Image icon = info.getIcon(kind);
				assertEquals(c + " kind " + kind, kind % 2 == 1 ? 16 : 32, new javax.swing.ImageIcon(icon).getIconWidth());
			}
		}
	}
}
