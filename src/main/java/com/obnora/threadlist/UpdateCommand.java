/*
 * Describes one change to a list of thread items: an operation code (REMOVE, INSERT or UPDATE), a
 * position and a data array.
 */
package com.obnora.threadlist;

import java.util.List;

public class UpdateCommand {
	public static final int REMOVE = 0;
	public static final int INSERT = 1;
	public static final int UPDATE = 2;
	
	public int op;
	public int pos;
	public Object[] data;
	
	public List<ThreadItem> items;
	
    public UpdateCommand(int operation, int position, Object[] arr_data) {
        op = operation;
        pos = position;
        data = arr_data;
    }
}
