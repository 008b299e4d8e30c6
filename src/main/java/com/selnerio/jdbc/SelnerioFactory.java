package com.selnerio.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Object factory named by the Reference of SelnerioDataSource and its subclasses. It rebuilds
 * the data source of the class the Reference names, with the properties stored in it.
 */
public class SelnerioFactory implements ObjectFactory
{

public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
	throws Exception
{
	// Anything this factory did not describe is left to other factories.
	if (!(obj instanceof Reference))
		return null;
	Reference ref = (Reference) obj;
	String className = ref.getClassName();
	SelnerioDataSource ds;
	if (className.equals("com.selnerio.jdbc.SelnerioDataSource"))
		ds = new SelnerioDataSource();
	else if (className.equals("com.selnerio.jdbc.SelnerioConnectionPoolDataSource"))
		ds = new SelnerioConnectionPoolDataSource();
	else if (className.equals("com.selnerio.jdbc.SelnerioXADataSource"))
		ds = new SelnerioXADataSource();
	else
		return null;

	// An entry missing from the Reference keeps the default of the new object.
	String value;
	if ((value = get(ref, "description")) != null)
		ds.setDescription(value);
	if ((value = get(ref, "serverName")) != null)
		ds.setServerName(value);
	// getReference stores the port number as text.
	if ((value = get(ref, "portNumber")) != null)
		ds.setPortNumber(Integer.parseInt(value));
	if ((value = get(ref, "databaseName")) != null)
		ds.setDatabaseName(value);
	if ((value = get(ref, "user")) != null)
		ds.setUser(value);
	if ((value = get(ref, "password")) != null)
		ds.setPassword(value);
	if ((value = get(ref, "protocol")) != null)
		ds.setProtocol(value);
	if ((value = get(ref, "service")) != null)
		ds.setService(value);
	return ds;
}

private static String get(Reference ref, String addrType) {
	RefAddr addr = ref.get(addrType);
	return addr == null ? null : (String) addr.getContent();
}

}
