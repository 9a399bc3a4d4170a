/*
 * Holds one row of the figures table, without its data blob, as read by getFigures; its fields are
 * public and mutable.
 */
package com.minodor.animatemefree.database;

public class Figure {
	public int id;
	public String name;
	public String preview;
	public int version;
	public int preview_version;
	
	public Figure(int id, String name, String preview, int version, int preview_version) {
		this.id = id;
		this.name = name;
		this.preview = preview;
		this.version = version;
		this.preview_version = preview_version;
	}
}
