/*
 * Holds per-command state for a handler: the request taken from the queue, its reply, an error
 * number, an exit flag, a message id and whether a reply must be sent. It is a plain mutable
 * holder with no synchronization, and every field starts at null, 0 or false.
 */
package com.jaltatia.hipap.server.tdmp;

class TdmpHandlerSession {

	private TdmpCmdMessage requestMsg = null; // cmd get from queue
	private TdmpCmdMessage replyMsg = null; // reply cmd
	private int errNo = 0; // error no
	private boolean cmdExit = false; // whether cmd process thread exit or not


	/**
	 * msgId is stored apart from requestMsg, so setting either leaves the other unchanged.
	 */
	private int msgId;
	private boolean needToReply = false;

	public TdmpCmdMessage getRequestMsg() {
		return requestMsg;
	}

	public void setRequestMsg(TdmpCmdMessage requestMsg) {
		this.requestMsg = requestMsg;
	}

	public TdmpCmdMessage getReplyMsg() {
		return replyMsg;
	}

	public void setReplyMsg(TdmpCmdMessage replyMsg) {
		this.replyMsg = replyMsg;
	}

	public int getErrNo() {
		return errNo;
	}

	public void setErrNo(int errNo) {
		this.errNo = errNo;
	}

	public boolean isCmdExit() {
		return cmdExit;
	}

	public void setCmdExit(boolean cmdExit) {
		this.cmdExit = cmdExit;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public boolean isNeedToReply() {
		return needToReply;
	}

	public void setNeedToReply(boolean needToReply) {
		this.needToReply = needToReply;
	}

}
