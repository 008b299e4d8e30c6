/*
 * Supplies JavaBeans introspection data for the DataSource class: its class, descriptive text,
 * icons and nine properties. The class is resolved by name on first use and cached. getBeanClass
 * and getBeanTypeName are overridable hooks, so a subclass changes which bean and which wording
 * the descriptor methods produce.
 */
package com.selnerio.jdbc;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SelnerioDataSourceBeanInfo extends SimpleBeanInfo {

	/**
	 * Cache for the resolved class, filled on the first getBeanClass call.
	 */
	private static Class beanClass = null;

	protected Class getBeanClass() {
		if (beanClass == null)
			beanClass = classForName("com.selnerio.jdbc.SelnerioDataSource");
		return beanClass;
	}

	protected String getBeanTypeName() {
		return "DataSource";
	}



	public Image getIcon(int kind) {
		// Images are loaded as resources next to this BeanInfo class through
		// SimpleBeanInfo.loadImage; any other kind returns null, meaning no icon.
		if (kind == BeanInfo.ICON_COLOR_16x16) return loadImage("m16r.gif");
		else if (kind == BeanInfo.ICON_COLOR_32x32) return loadImage("m32r.gif");
		else if (kind == BeanInfo.ICON_MONO_16x16) return loadImage("m16b.gif");
		else if (kind == BeanInfo.ICON_MONO_32x32) return loadImage("m32b.gif");
		else return null;
	}
	
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor bd = new BeanDescriptor(getBeanClass());
		bd.setShortDescription("Socket based " + getBeanTypeName() + " for Selnerio SQL");
		return bd;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Each PropertyDescriptor looks up the getter and setter by name on the bean class and
			// throws IntrospectionException if they are missing, which the catch below turns into
			// an Error.
			PropertyDescriptor description = new PropertyDescriptor("description", getBeanClass());
			PropertyDescriptor serverName = new PropertyDescriptor("serverName", getBeanClass());
			PropertyDescriptor portNumber = new PropertyDescriptor("portNumber", getBeanClass());
			PropertyDescriptor databaseName = new PropertyDescriptor("databaseName", getBeanClass());
			PropertyDescriptor user = new PropertyDescriptor("user", getBeanClass());
			PropertyDescriptor password = new PropertyDescriptor("password", getBeanClass());
			PropertyDescriptor protocol = new PropertyDescriptor("protocol", getBeanClass());
			PropertyDescriptor networkProtocol = new PropertyDescriptor("networkProtocol", getBeanClass());
			PropertyDescriptor service = new PropertyDescriptor("service", getBeanClass());

			description.setShortDescription("Description of the " + getBeanTypeName());

			serverName.setShortDescription("Host name of Selnerio SQL server");
			serverName.setDisplayName("host name");

			portNumber.setShortDescription("Port number that the server listens to");
			portNumber.setDisplayName("port number");

			databaseName.setShortDescription("Name of the database");
			databaseName.setDisplayName("database name");
			// Preferred properties are marked for tools to show first.
			databaseName.setPreferred(true);

			user.setShortDescription("Selnerio SQL database user name");
			user.setPreferred(true);

			password.setShortDescription("Selnerio SQL database password");
			password.setDisplayName("password");

			protocol.setShortDescription("Protocol to use when connecting via mimcomm JNI library");
			// Hidden keeps protocol off normal property sheets, while networkProtocol, with the
			// same text, stays visible.
			protocol.setHidden(true);

			networkProtocol.setShortDescription("Protocol to use when connecting via mimcomm JNI library");

			service.setShortDescription("Service to connect to. Overrides the port number field.");


			// Tools receive the properties in this array order.
			PropertyDescriptor rv[] = {description, serverName, portNumber, databaseName, user, password, protocol, networkProtocol, service };
			return rv;
		}
		catch (IntrospectionException exc) {
			throw new Error(exc.toString());
		}
	}
	
    /**
     * Turns a missing class into a NoClassDefFoundError with the ClassNotFoundException as its
     * cause, so callers have no checked exception to handle; it is package-visible so the XA
     * subclass can use it.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError)
                new NoClassDefFoundError().initCause(ex);
        }
    }
}
