package com.jalralio.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * This class implements the object factory for the datasource classes in this driver.
 */
 
public class FBJObjectFactory implements ObjectFactory {
	
	public Object getObjectInstance(Object refObj,
									Name name,
									Context nameCtx,
									Hashtable env)
	throws Exception {
		//Have to do my own retriving 
		Reference ref = (Reference)refObj;

		// Check that we have a valid reference to decide if this is a pooled/dataSource
			
		if (ref.getClassName().equals("com.jalralio.jdbc.FBJDataSource")) {
			FBJDataSource source = new FBJDataSource();
			source.setServerName ((String)ref.get("serverName").getContent());
			source.setDatabaseName ((String)ref.get("databaseName").getContent());
			source.setUser ((String)ref.get("user").getContent());
			source.setPassword ((String)ref.get("password").getContent());
			source.setDatabasePassword ((String)ref.get("databasePassword").getContent());
			// a data source addressed by port ("type" 2) gets its port after the database name
			if ("2".equals(ref.get("type").getContent()))
				source.setPortNumber ((String)ref.get("portNumber").getContent());
			return source;
		}
		
		if (ref.getClassName().equals("com.jalralio.jdbc.FBJConnectionPoolModule")) {
			FBJConnectionPoolModule source = new FBJConnectionPoolModule();
			source.setDataSourceName ((String)ref.get("dataSourceName").getContent());
			return source;
		}		
		if(ref.getClassName ().equals("com.jalralio.jdbc.FBJConnectionPoolDataSource")){
			
			FBJConnectionPoolDataSource source = new FBJConnectionPoolDataSource();
			source.setServerName ((String)ref.get("serverName").getContent());
			source.setDatabaseName ((String)ref.get("databaseName").getContent());
			source.setUser ((String)ref.get("user").getContent());
			source.setPassword ((String)ref.get("password").getContent());
			source.setDatabasePassword ((String)ref.get("databasePassword").getContent());
			// a data source addressed by port ("type" 2) gets its port after the database name
			if ("2".equals(ref.get("type").getContent()))
				source.setPortNumber ((String)ref.get("portNumber").getContent());
			return source;			
		}		
		
		return null;
	}
	
}
