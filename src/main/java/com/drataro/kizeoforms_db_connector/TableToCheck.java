/*
 * Makes a database table hold a set of configured columns. The constructor opens a JDBC connection
 * from a form's driver and database URL. addField and addTable then collect column definitions
 * into the fields map, keeping the first definition of each name. check reads the table's existing
 * column names and sends one ALTER TABLE adding the missing columns or, when there are none, one
 * CREATE TABLE with all of them.
 */
package com.drataro.kizeoforms_db_connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

class TableToCheck {
	/**
	 * One column definition: its name, a type string turned into SQL only in check, and whether it
	 * becomes the primary key.
	 */
	class FieldToCheck {
		public String name;
		public String type;
		public boolean primary;
		
		
		public FieldToCheck(String name, String type) {
			this.name = name;
			this.type = type;
			this.primary = false;
		}
		
		public FieldToCheck(String name, String type, boolean primary) {
			this.name = name;
			this.type = type;
			this.primary = primary;
		}
		
	}
	
	public Connection connection;
	
	public String tableName;
	
	/**
	 * Every column is keyed by its own name, which FieldToCheck.name holds too.
	 */
	public Map<String, FieldToCheck> fields = new HashMap<>();
	
	/**
	 * The driver class is loaded and instantiated by name before the URL in form.database is
	 * opened; any failure is printed and leaves connection null, which makes check do nothing.
	 */
	public TableToCheck(Settings.Form form, String name) {
		this.tableName = name;
		try {
	        Class.forName(form.driver.getClassName()).newInstance();
	        connection = DriverManager.getConnection(form.database);
	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Adds the column named by field.target unless that name is already present, so for a
	 * duplicate target the first definition wins; field.source must be non-null because equals is
	 * called on it.
	 */
	public void addField(Settings.Field field) {
		if(!this.fields.containsKey(field.target)) {
			// The ID_FIELD source marks the primary-key column.
			if (field.source.equals(App.ID_FIELD)) {
				this.fields.put(field.target, new FieldToCheck(field.target, field.type, true));
			} else {
				this.fields.put(field.target, new FieldToCheck(field.target, field.type));
			}
		}
	}
	
	/**
	 * Collects a sub-table's columns: parent_target and, if set, line_target as int columns, then
	 * each entry of field.fields, which must be non-null, through addField.
	 */
	public void addTable(Settings.Field field) {
		
		if (!this.fields.containsKey(field.parent_target)) {
			this.fields.put(field.parent_target, new FieldToCheck(field.parent_target, "int"));
		}
		
		if (field.line_target != null && !this.fields.containsKey(field.line_target)) {
			this.fields.put(field.line_target, new FieldToCheck(field.line_target, "int"));
		}
		
        for(Settings.Field subfield : field.fields) {
        	this.addField(subfield);
        }
       
	}
	
	/**
	 * Returns true on every path; an SQLException is printed, not thrown. The connection is
	 * closed at the end, and a table whose connection failed is left unchecked.
	 */
	public boolean check() {
		
		ResultSet results = null;
		
		if (connection == null) {
			return true;
		}
	    
	    //If not present we need to create the table
	    
		try {
		    PreparedStatement statement = connection.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?;");
		    statement.setString(1, this.tableName);
		    results = statement.executeQuery();
		    
		    // next() both advances and reports whether a row exists, so an empty result skips the
		    // loop and leads to CREATE TABLE.
		    boolean another = results.next();
		    
        		// Used as a set of existing column names; lookups against it below are exact,
        		// case-sensitive string matches.
        		Map<String, String> alreadyPresent = new HashMap<>();
        		
	        while(another) {
	        		alreadyPresent.put(results.getString(1), results.getString(1));
	        		
	        		another =  results.next();
	        }
	        
	        // Any existing column means only missing columns are added, e.g. missing a (int) and b
	        // (text) give "ALTER TABLE t ADD a INT , ADD b VARCHAR(255) ;".
	        if(alreadyPresent.values().size() > 0) {
	        		System.out.println("Need to update " + this.tableName);
	        		String statementAlterStr = "ALTER TABLE " + this.tableName + " ";
	        		String contentStr = "";
	        		for(FieldToCheck field : this.fields.values()) {
	        			if(!alreadyPresent.containsKey(field.name))
	        			{
	        				if(!contentStr.equals("")) {
	        					contentStr += ", ";
	        				}
		        			contentStr += "ADD ";

		                    // int maps to INT, number to DOUBLE, longtext to TEXT and anything
		                    // else to VARCHAR(255); a null type throws NullPointerException at the
		                    // switch, which the SQLException catch does not handle.
		                    switch(field.type) 	{
		                        case "int" : {
		                        		contentStr += field.name +  " INT ";
		                            break;
		                        }
		                        case "number" : {
		                        		contentStr += field.name +  " DOUBLE ";
		                            break;
		                        }
		                        case "longtext" : {
		                        		contentStr += field.name +  " TEXT ";
		                            break;
		                        }
		                        default : {
		                        		contentStr += field.name +  " VARCHAR(255) ";
		                            break;
		                        }
		                    }
		                    
	        			}
				}
	        		
	        		// With nothing missing no statement is sent; the primary flag is ignored on
	        		// this path, so an added key column gets no key.
	        		if(!contentStr.equals("")) {
	        			statementAlterStr += contentStr + ";";
	        			Statement stmt = this.connection.createStatement();
		        		stmt.executeUpdate(statementAlterStr);
		        		
		            System.out.println("Table updated : " + this.tableName);
		            
	        		} else {
	        			System.out.println("Table " + this.tableName + " already up-to-date");
	        		}
	        		
				return true;
				
			} else {
	        		System.out.println("Need to create " + this.tableName);
	        		String statementCreateStr = "CREATE TABLE " + this.tableName + "(";
	        		String contentStr = "";
	        		// alreadyPresent is empty here, so every collected column goes into the CREATE
	        		// statement.
	        		for(FieldToCheck field : this.fields.values()) {
	        			if(!alreadyPresent.containsKey(field.name))
	        			{
	        				if(!contentStr.equals("")) {
	        					contentStr += ", ";
	        				}
		    				
	        				switch(field.type) 	{
		                        case "int" : {
		                        		contentStr += field.name +  " INT ";
		                            break;
		                        }
		                        case "number" : {
		                        		contentStr += field.name +  " DOUBLE ";
		                            break;
		                        }
		                        case "longtext" : {
		                        		contentStr += field.name +  " TEXT ";
		                            break;
		                        }
		                        default : {
		                        		contentStr += field.name +  " VARCHAR(255) ";
		                            break;
		                        }
	        				}
	                    if(field.primary) {
	                    		// Appends the key inline, e.g. "id INT  NOT NULL, PRIMARY KEY (id)". The
	                    		// database names the key, as a fixed name can be taken once per schema.
	                    		// Columns after it follow the key, because map order is not fixed.
	                    		contentStr += " NOT NULL, PRIMARY KEY ("+ field.name +")";
	                    }
	                    
	        			}
				}
		        // With no collected fields this yields "CREATE TABLE name()", sent as it is.
		        statementCreateStr += contentStr + ")";
		        			
	        		Statement stmt = this.connection.createStatement();
	        		stmt.executeUpdate(statementCreateStr);
	        		
	            System.out.println("Table created : " + this.tableName);
	            
				return true;
			}
		    
		}
		catch(SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				// Because of this close, columns must be added before check, and a later check on
				// this instance uses a closed connection; a close failure is ignored.
				connection.close();
			} catch (SQLException e) {

			}
		}
		
		// Reached only after an SQLException was printed.
		return true;
	}

}
