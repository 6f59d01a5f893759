/*
 * Declares the single callback that processes one TdmpCmdMessage and returns an int status.
 */
package com.jaltatia.hipap.server.tdmp;

interface TdmpMsgHandler {
	int proc(TdmpCmdMessage msg);
}
