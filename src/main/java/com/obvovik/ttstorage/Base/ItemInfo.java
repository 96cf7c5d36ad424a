/*
 * Plain mutable holder of an id, a name and a value; a new instance has id 0 and null strings.
 */
package com.obvovik.ttstorage.Base;

public class ItemInfo{
	private int id;
	private String name;
	private String value;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
}
