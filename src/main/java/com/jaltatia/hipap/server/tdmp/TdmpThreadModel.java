/*
 * Runs one worker loop that takes request messages from a post queue, sends each one by message id
 * to a system or user handler, and posts replies to a notify queue that callers read through
 * PeekMessage and PollMessage. User handlers open and close a chain of SSH session, port forward
 * and TDMP client, forward requests through that client, and copy files over the SSH session. A
 * single TdmpHandlerSession is reused for every message to carry the request, reply message, reply
 * id, error number and reply flag from dispach to reply. Firmware update and config backup/restore
 * each span several messages, and they rely on localFmupParam and localCfgFile staying set between
 * those messages.
 */
package com.jaltatia.hipap.server.tdmp;

import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgConfig;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgConfigFile;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgDeviceSysRequestInfo;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgFmupParam;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgRebootParam;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgResult;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgSSHConnParam;
import com.jaltatia.hipap.server.tdmp.TdmpCmdMessage.MsgSystemInfoSet;
import com.jaltatia.hipap.server.tdmp.ssh.PortForwardingL;
import com.jaltatia.hipap.server.tdmp.ssh.SSHConn;
import com.jaltatia.hipap.server.tdmp.ssh.SSHStatus;
import com.jaltatia.hipap.server.tdmp.ssh.ScpFrom;
import com.jaltatia.hipap.server.tdmp.ssh.ScpTo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers run on the thread that calls run(), while PostMessage, the poll methods, getConnStatus
 * and resetConn are public and can be called from other threads. The class declares no
 * synchronization of its own around the connection fields or the transfer state.
 */
public class TdmpThreadModel implements Runnable{

    /*
     * Post msg stored here
     * */
    private TdmpCmdMessageQueue postMessageQueue = null; 
    
    
    /*
     * Notify msg stored here
     * */
    private TdmpCmdMessageQueue notifyMessageQueue = null;
    
    
    
    /*
     * SSHConn connection warpper.
     * */
    private SSHConn sshConn = null;
    
    
    
    /*
     * Port forwarding warpper.
     * */
    private PortForwardingL pf = null;
    
    
    
    /*
     * TDMP Client
     * */
    private TdmpClientThread tdmpClient = null;
    
    
    /*
     * For TDMP Client connection proc. 
     * */
    private int connCmd = 0;
    
    
    /*
     * Local firmware update parameters
     * */
    private MsgFmupParam localFmupParam = null;
    
    
    
    /*
     * Local config file for backup/restore
     * */
    private MsgConfigFile localCfgFile = null;
    
    private final static Logger logger = LoggerFactory.getLogger(TdmpThreadModel.class); 
    
    
    /**
     * Both queues are created here, so they exist before run() starts and before startConn hands
     * them to the client. postMessageQueue carries requests into the loop, and notifyMessageQueue
     * carries replies out.
     */
    public TdmpThreadModel ()
        {
            postMessageQueue = new TdmpCmdMessageQueue();
            notifyMessageQueue = new TdmpCmdMessageQueue();
            
            /*10-ms poll message queue timer for message queue */
            postMessageQueue.setPollTimeout(10);
            notifyMessageQueue.setPollTimeout(10);
        }
    
    
    /**
     * Other threads call this to queue a request for the loop. It returns false when the queue
     * refuses the message or the post is interrupted. An interruption is only printed and not
     * rethrown, so the caller sees just the false result.
     */
    public boolean PostMessage(TdmpCmdMessage msg)
    {
        boolean posted = false;
        
        /*if the message queue is not ready for use*/
        if(null != postMessageQueue)
        {
            try {
                posted = postMessageQueue.PostMessage(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        return posted;
    }
    
    /**
     * Returns the reply queue object itself. startConn passes this same object to the TDMP client,
     * so a reader of this queue sees the replies from reply() together with anything the client
     * places there.
     */
    public TdmpCmdMessageQueue getNotifyMessageQueue () {
            return notifyMessageQueue;
    }
    
    
    /**
     * Reads from the notify queue, not the request queue. Callers post requests with PostMessage
     * and collect the answers through this method and the PollMessage variants.
     */
    public TdmpCmdMessage PeekMessage()
    {
        return notifyMessageQueue.PeekMessage();
    }
    
    
    public TdmpCmdMessage PollMessage()
    {
        return notifyMessageQueue.PollMessage();
    }
    
    
    public TdmpCmdMessage PollMessage(long ms)
    {
        return notifyMessageQueue.PollMessage(ms);
    }
    
    
    public void cleanNotifyMessageQueue()
    {
        if(null != notifyMessageQueue)
        {
            notifyMessageQueue.Cleanup();
        }
    }
    
    public void cleanPostMessageQueue()
    {
        if(null != postMessageQueue)
        {
            postMessageQueue.Cleanup();
        }
    }
    
    public SSHConn getSSHConn(){
        return  this.sshConn;
    }
    
    /**
     * Tears down in the reverse order of startConn: client, then port forward, then SSH session.
     * Each part is closed only if it is still connected, and its field is nulled either way. An
     * exception stops the remaining steps and returns false, which MSG_ID_USR_MANAGER_STOP turns
     * into errNo ERR_STOP_CONN.
     */
    public boolean resetConn(){
        try{
        if(null != this.tdmpClient){
            if(tdmpClient.isConnected()){
                tdmpClient.close();
            }
            tdmpClient =null;
            logger.debug("tdmpClient closed!");
        }
        
        if(null != this.pf){
            if(pf.isBuilt()){
                pf.destroyPortForward();
            }
            pf = null;
            logger.debug("port forwarding closed!");
        }
        
        if(null != this.sshConn)
        {
            if(sshConn.getSession().isConnected()){
                sshConn.destroySSHConn();
            }
            sshConn = null;
            logger.debug("SSH conn closed!");
        }
        
        return true;
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
        
    }
    

    
    
    /**
     * Builds the chain in the order SSH session, port forward, TDMP client, because each step
     * needs the one before it: the forward is built on sshConn, and the client connects to the
     * forward's port. A failed forward or a failed client connect clears the fields and returns
     * ERROR. A failed SSH build returns its own status instead, for example INVALID_CREDENTIAL,
     * which MSG_ID_USR_MANAGER_START maps to a return of -2.
     */
    public SSHStatus startConn(String userName, String password, String sshServer, int port){

        SSHStatus buildResult = SSHStatus.OK;
        
        try{
        
        this.sshConn = new SSHConn(userName,password,sshServer,port);
        logger.debug("Build conn...");
        buildResult = sshConn.buildSSHConn();
        
        if(SSHStatus.OK != buildResult){
            logger.error("buildSSHConn failed!");
            sshConn  =null;
            return buildResult;
        }
        logger.debug("Build conn done!");
        
        logger.debug("New port forward...");
        pf = new PortForwardingL(sshConn);
        if(false == pf.buildPortForward()){
            logger.error("buildPortForward failed!");
            sshConn = null;
            pf = null;
            return SSHStatus.ERROR;
        }
        logger.debug("Done!");
        
        logger.debug("New tdmp connection...");
        // Connects over loopback to the port the forward reports, so the client's traffic goes
        // through the forward on this SSH session and not straight to sshServer.
        tdmpClient = new TdmpClientThread("127.0.0.1",pf.getAssignedPort());
        
        /*set a notify queue*/
        tdmpClient.setNotifyMsgQueue(notifyMessageQueue);
        /*set a post queue*/
        tdmpClient.setPostMsgQueue(postMessageQueue);
        
        // The client gets the same queue objects this class reads and writes, attached before
        // connect. On failure the fields are nulled, so getConnStatus reports
        // CONN_STATUS_DISCONNECTED and later handlers see a null client and answer ERR_CONN_NOT_BUILT.
        if(false == tdmpClient.connect()){
            tdmpClient.close();
            tdmpClient =null;
            sshConn = null;
            pf = null;
            return SSHStatus.ERROR;
        }
        logger.debug("Tdmp connection done!");
        return SSHStatus.OK;
        }
        catch (Exception e){
            // An exception returns ERROR and leaves every field as it was at that point. resetConn
            // skips fields that are null, so it can still tear down whatever was already assigned.
            e.printStackTrace();
            return SSHStatus.ERROR;
        }
    }
    
    /**
     * Returns CONN_STATUS_DISCONNECTED if any of the three parts is missing or all three are down,
     * and CONN_STATUS_CONNECTED if all three are up. A mixed state returns CONN_STATUS_CONNECTING
     * or CONN_STATUS_DISCONNECTING while connCmd is PROC_CONNECTING or PROC_DISCONNECTING,
     * otherwise CONN_STATUS_DISCONNECTED. MSG_ID_USR_MANAGER_STATUS_GET sends this value back in
     * its result object.
     */
    public int getConnStatus(){
        // The null checks come first because resetConn, startConn and MSG_ID_USR_PEER_CLOSE can
        // each clear these fields, and every later branch calls methods on all three.
        if(null == sshConn || null == pf || null == tdmpClient){
            return TdmpHelper.CONN_STATUS_DISCONNECTED;
        }
        else if(!sshConn.getSession().isConnected() 
                && !pf.isBuilt()
                && !tdmpClient.isConnected()){
                /*all does not connected*/
            return TdmpHelper.CONN_STATUS_DISCONNECTED;
        }
        else if(sshConn.getSession().isConnected() 
                && pf.isBuilt()
                && tdmpClient.isConnected()){
            /*all connected*/
                return TdmpHelper.CONN_STATUS_CONNECTED;
            }
        else if(false != sshConn.getSession().isConnected() 
                && false != pf.isBuilt()
                && false != tdmpClient.isConnected()){
            return TdmpHelper.CONN_STATUS_UNKNOWN;
        }
        else {
                switch(connCmd){
                case TdmpHelper.PROC_CONNECTING:
                    return TdmpHelper.CONN_STATUS_CONNECTING;
                case TdmpHelper.PROC_DISCONNECTING:
                    return TdmpHelper.CONN_STATUS_DISCONNECTING;
                default:
                    return TdmpHelper.CONN_STATUS_DISCONNECTED;
                    }
            }
        }
    
    /*
     * System message proc.
     * */
    public int dispachSys(TdmpHandlerSession session)
    {
        /*fetch request message*/
        TdmpCmdMessage requestMsg = session.getRequestMsg();
        
        // Handles ids in the system range. MSG_ID_SYS_EXIT tears down the connection, turns off
        // the reply and sets the exit flag, which stops loop() once the current batch ends. Any
        // other system id does nothing, and because loop() cleared needToReply before dispatch, it
        // gets no reply. This method always returns 0.
        switch(requestMsg.getMsgId()) {
                    
            case TdmpHelper.MSG_ID_SYS_EXIT:
                logger.debug("MSG_ID_SYS_EXIT");
                // The result of resetConn is not checked here, so the exit goes ahead even if a
                // teardown step threw.
                this.resetConn();
                session.setCmdExit(true);
                session.setNeedToReply(false);
                this.cleanNotifyMessageQueue();
                this.cleanPostMessageQueue();
                break;
                
            default:
                break;
        }
        
        return 0;
    }
    
    /*
     * User command message proc. 
     * */
    private int dispachUsr(TdmpHandlerSession session){
        // Handles ids in the user range. Each case tells loop() how to answer: setReplyMsg,
        // needToReply and setMsgId decide what is posted and under which id, setErrNo becomes the
        // posted result, and the return value picks loop()'s branch (0 for success, -2 to post the
        // attached reply as it is, any other value for failure). Cases that forward a request turn
        // needToReply off once the client accepts it, so no reply is posted from here for them.
        int eRet = 0;
        
        /*fetch request message*/
        TdmpCmdMessage requestMsg = session.getRequestMsg();
        
        TdmpCmdMessage replyMsg = new TdmpCmdMessage();
        replyMsg.setCurThreadId(requestMsg.getCurThreadId());
        // Cleared so that a reply object left on the reused session by the previous message is not
        // posted again. Cases that never call setReplyMsg, such as MSG_ID_USR_PEER_CLOSE and
        // MSG_ID_USER_SYSINFO_SET, leave it null.
        session.setReplyMsg(null);
        
        switch(requestMsg.getMsgId()) {
        
        
        // Opens the connection with the SSH parameters from the request body. ERROR returns -1,
        // and the loop replies with ERR_START_CONN. INVALID_CREDENTIAL returns -2 with
        // ERR_INVALID_VALUE, which the loop's -2 branch posts using the reply message already
        // attached here. OK attaches a MsgResult body that holds 0.
        case TdmpHelper.MSG_ID_USR_MANAGER_START:
        {
            MsgResult replyResult = replyMsg.new MsgResult();
            logger.debug("MSG_ID_USR_MANAGER_START\n");
            
            session.setReplyMsg(replyMsg);
            session.setMsgId(requestMsg.getMsgId());
            session.setNeedToReply(true);
            session.setMsgId(requestMsg.getMsgId());
            
            MsgSSHConnParam sshParam =(MsgSSHConnParam)requestMsg.getMsgObj();
            
            SSHStatus connResult = this.startConn(sshParam.getUsernameString(), sshParam.getPasswrdString(), sshParam.getHostString(),
                    sshParam.getPort());
            if(SSHStatus.ERROR == connResult ){
                session.setErrNo(TdmpHelper.ERR_START_CONN);
                return -1;
            } 
            else if (SSHStatus.INVALID_CREDENTIAL == connResult)
            {
                logger.info("invalid login credential");
                session.setErrNo(TdmpHelper.ERR_INVALID_VALUE);
                return -2;
            }
            else if(SSHStatus.OK == connResult){
                eRet = 0;
                
                /*set result*/
                replyResult.setResult(eRet);
                
                /*fill reply message*/
                replyMsg.setMsgObj(replyResult);
                return 0;
            }
            // Any other SSHStatus ends up here and returns eRet, which is still 0. The loop then
            // replies with ERR_SUCCESS and no MsgResult body attached.
            break;
        }
        // Takes no request body. On success, break returns eRet, which is 0, and the reply carries
        // a MsgResult body of 0 with ERR_SUCCESS as the message result.
        case TdmpHelper.MSG_ID_USR_MANAGER_STOP:
        {
            logger.debug("MSG_ID_USR_MANAGER_STOP\n");
            MsgResult replyResult = replyMsg.new MsgResult();
            
            session.setReplyMsg(replyMsg);
            session.setMsgId(requestMsg.getMsgId());
            session.setNeedToReply(true);
            session.setMsgId(requestMsg.getMsgId());
            
            if(false == this.resetConn()){
                logger.error("reset conn failed");
                session.setErrNo(TdmpHelper.ERR_STOP_CONN);
                return -1;
            }
            else{
                logger.info("reset conn successful");
                eRet = 0;
                
                //set result
                replyResult.setResult(eRet);
                
                //fill reply message
                replyMsg.setMsgObj(replyResult);
            }
            break;
        }
        // Always returns 0. The code from getConnStatus travels in the MsgResult body, and the
        // message result itself stays ERR_SUCCESS.
        case TdmpHelper.MSG_ID_USR_MANAGER_STATUS_GET:
        {
            logger.debug("MSG_ID_USR_MANAGER_STATUS_GET\n");
            MsgResult replyResult = replyMsg.new MsgResult();
            
            session.setReplyMsg(replyMsg);
            session.setMsgId(requestMsg.getMsgId());
            session.setNeedToReply(true);
            session.setMsgId(requestMsg.getMsgId());
            
            /*check the connection*/
            eRet = getConnStatus(); 
            
            /*set result*/
            replyResult.setResult(eRet);
            
            /*fill reply message*/
            replyMsg.setMsgObj(replyResult);         
            return 0;
        }
        // needToReply is set before the checks, so each early return produces an error reply with
        // its own errNo. Once requestSysInfo accepts the request, the flag is turned off, and this
        // loop posts nothing further for the message. Any answer then has to come from the client,
        // which holds the notify queue.
        case TdmpHelper.MSG_ID_USR_SYSINFO_GET:
        {
            session.setReplyMsg(replyMsg);
            session.setNeedToReply(true);
            session.setMsgId(requestMsg.getMsgId());
            logger.debug("MSG_ID_USR_SYSINFO_GET");
            MsgDeviceSysRequestInfo requestInfo =(MsgDeviceSysRequestInfo)requestMsg.getMsgObj();
            
            if(null == requestInfo){
                logger.error("requestInfo NULL!");
                session.setErrNo(TdmpHelper.ERR_NULL_PARAM);
                return -1;
            }
            
            if(null == tdmpClient){
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            
            if(false == tdmpClient.requestSysInfo(requestInfo)){
                logger.error("requestSysInfo failed");
                session.setErrNo(TdmpHelper.ERR_SYSINFO_GET);
                return -1;
            }
            session.setNeedToReply(false);
            break;
        }
        // Uses the same forwarding pattern as MSG_ID_USR_SYSINFO_GET, without a request body. A
        // refused request replies with ERR_STATUSINFO_GET.
        case TdmpHelper.MSG_ID_USR_STATUSINFO_GET:
        {
            logger.debug("MSG_ID_USR_STATUSINFO_GET");
            logger.debug("requestStatusInfo...");
            session.setReplyMsg(replyMsg);
            session.setNeedToReply(true);
            session.setMsgId(requestMsg.getMsgId());
            
            if(null == tdmpClient){
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            
            if(false == tdmpClient.requestStatusInfo()){
                logger.error("requestStatusInfo failed");
                session.setErrNo(TdmpHelper.ERR_STATUSINFO_GET);
                return -1;
            }
            session.setNeedToReply(false);
            break;
        }
        // Unlike the forwarding cases, this one replies at once after the client accepts the
        // request. The setResult(0) call below is overwritten by reply(), which sets the result
        // from the session's errNo, here ERR_SUCCESS. rebootParam is passed to the client even
        // when the body is null.
        case TdmpHelper.MSG_ID_USR_REBOOT:
        {
            logger.debug("MSG_ID_USR_REBOOT");
            MsgRebootParam rebootParam =(MsgRebootParam)requestMsg.getMsgObj();
            
            session.setReplyMsg(replyMsg);
            session.setMsgId(requestMsg.getMsgId());
            session.setNeedToReply(true);
            
            if(null == tdmpClient){
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            
            if(false == tdmpClient.requestReboot(rebootParam)){
                logger.error("requestReboot failed");
                session.setErrNo(TdmpHelper.ERR_REBOOT);
                return -1;
            }
            logger.info("requestReboot successfully");
            /*reply here*/
            replyMsg.setResult(0);
            
            break;
        }
        // A firmware update takes three messages. 262 keeps the local file parameters and asks the
        // device to start. 263 brings the device's target path, copies the file and asks the device
        // to end. 264 brings the device's end reply and replies under id 262. localFmupParam must
        // stay set until 264, which reads it.
        case TdmpHelper.MSG_ID_USR_FM_UP:
        {
            logger.debug("MSG_ID_USR_FM_UP");
            // Stored before the client check, so it is kept even when this step fails.
            // MSG_ID_USR_FM_UP_START later uses its file name as the local source of the copy.
            localFmupParam = (MsgFmupParam)requestMsg.getMsgObj();
            
            session.setReplyMsg(replyMsg);
            session.setNeedToReply(true);
            session.setMsgId(requestMsg.getMsgId());
            
            if(null == tdmpClient){
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            /*call tdmpclient related function*/
            if(false == tdmpClient.requestFmUpdateStart(localFmupParam)){
                logger.error("requestFmUpdateStart failed");
                session.setNeedToReply(true);
                session.setErrNo(TdmpHelper.ERR_FMUP_START);
                return -1;
            }
            
            session.setNeedToReply(false);
            break;
        }
        // Expects a MsgFmupParam from the device side. A null body or a nonzero result ends the
        // update: for example, a peer result of 3 is logged and answered with ERR_FMUP_START.
        // Every reply from this step goes out under MSG_ID_USR_FM_UP, the id of the request that
        // began the update.
        case TdmpHelper.MSG_ID_USR_FM_UP_START:
        {
            logger.debug("MSG_ID_USR_FM_UP_START");
            
            MsgFmupParam peerFmupParam =(MsgFmupParam)requestMsg.getMsgObj();
            session.setMsgId(TdmpHelper.MSG_ID_USR_FM_UP);
            session.setNeedToReply(true);
            session.setReplyMsg(replyMsg);
               
            if(null == peerFmupParam || peerFmupParam.getResult() != 0){
                logger.error("#1 MSG_ID_USR_FM_UP_START FAILED");
                if(null != peerFmupParam)
                    logger.error("fmup error code:" +peerFmupParam.getResult());
                
                session.setErrNo(TdmpHelper.ERR_FMUP_START);
                return -1;
            }
            
            if(null == peerFmupParam.getFileNameString()){
                logger.error("The peer not tell me where to put the firmware file");
                session.setErrNo(TdmpHelper.ERR_NULL_PARAM);
                return -1;
            }
            
            if(null == tdmpClient){
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            
            logger.debug("Copy firmware to the device...[" + localFmupParam.getFileNameString() + "]");
            // Copies from the local path kept by MSG_ID_USR_FM_UP to the path the peer supplied,
            // over the existing SSH session. If the copy fails, the reply is ERR_SCPTO and the end
            // request is never sent.
            ScpTo scpTo = new ScpTo(sshConn,localFmupParam.getFileNameString(),peerFmupParam.getFileNameString());
            if(false == scpTo.ExecCmd()){
                logger.error("scpTo execCmd error!");
                session.setErrNo(TdmpHelper.ERR_SCPTO);
                return -1;
            }
            logger.debug("Copy firmware to the device successfully");
            
            // The device's reply to the end request brings 264 (TdmpHandlerAdapter).
            tdmpClient.requestFmUpdateEnd();
            
            session.setNeedToReply(false);
            break;
        }
        case TdmpHelper.MSG_ID_USR_FM_UP_END:
        {
            logger.debug("MSG_ID_USR_FM_UP_END");
            // Expects a MsgResult body with the device's result. A nonzero result replies -11
            // under id 262, and zero replies success under the same id.
            MsgResult result = (MsgResult)requestMsg.getMsgObj();
            session.setNeedToReply(true);
            session.setMsgId(TdmpHelper.MSG_ID_USR_FM_UP);
            session.setReplyMsg(replyMsg);
            
            if(result.getResult() != 0){
                logger.error("#2 MSG_ID_USR_FM_UP_START FAILED");
                session.setErrNo(TdmpHelper.ERR_FMUP_START);
                return -1;
            }
            
            // localFmupParam is read here only for the log and is not cleared. It stays set until
            // the next MSG_ID_USR_FM_UP replaces it.
            logger.debug("Copy firmware to the device done!...[" + localFmupParam.getFileNameString() + "]");
            session.setErrNo(TdmpHelper.ERR_SUCCESS);
            break;
        }
        
        // Uses the same forwarding pattern as MSG_ID_USR_SYSINFO_GET, with no request body. A
        // refused request replies with ERR_CONFIG_VER.
        case TdmpHelper.MSG_ID_USR_CONFIG_VER_GET:
        {
            logger.debug("MSG_ID_USR_CONFIG_VER_GET");
            
            session.setNeedToReply(true);
            session.setMsgId(requestMsg.getMsgId());
            session.setReplyMsg(replyMsg);
            if(null == tdmpClient){
                logger.debug("Null tdmpclient");
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            
            if(false == tdmpClient.requestCfgVer()){
                logger.error("requestCfgVer failed");
                session.setErrNo(TdmpHelper.ERR_CONFIG_VER);
                return -1;
            }
            session.setNeedToReply(false);
            break;
        }
        
        // Starts a config backup. The body names the local file that
        // MSG_ID_USR_CONFIG_FILE_GET_START will copy into, and it is kept in localCfgFile even if
        // the start request fails. The final reply comes from MSG_ID_USR_CONFIG_FILE_GET_END under
        // this same id.
        case TdmpHelper.MSG_ID_USR_CONFIG_FILE_GET:
        {
            logger.info("MSG_ID_USR_CONFIG_FILE_GET");
            
            // Backup and restore share localCfgFile. Starting one before the other has finished
            // replaces the file that the pending start step will use.
            localCfgFile = (MsgConfigFile)requestMsg.getMsgObj();
            session.setReplyMsg(replyMsg);
            session.setNeedToReply(true);
            session.setMsgId(requestMsg.getMsgId());
            
            if(null == tdmpClient){
                logger.debug("Null tdmpclient");
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            
            if(false == tdmpClient.requestCfgBackStart()){
                logger.error("requestCfgBackStart failed");
                session.setErrNo(TdmpHelper.ERR_CONFIG_FILE_GET);
                return -1;
            }
            
            
            
            session.setNeedToReply(false);
            break;
        }
        // Starts a restore. localCfgFile names the local file that
        // MSG_ID_USR_CONFIG_FILE_SET_START will copy to the device, and the client also receives
        // it in requestCfgRestoreStart. The final reply comes from MSG_ID_USR_CONFIG_FILE_SET_END
        // under this id.
        case TdmpHelper.MSG_ID_USR_CONFIG_FILE_SET:
        {
            logger.info("MSG_ID_USR_CONFIG_FILE_SET");
            
            //put the config filename into local variable
            localCfgFile = (MsgConfigFile)requestMsg.getMsgObj();
            
            //prepare to send restore start message
            session.setReplyMsg(replyMsg);
            session.setNeedToReply(true);
            session.setMsgId(requestMsg.getMsgId());
            
            if(null == tdmpClient){
                logger.debug("Null tdmpclient");
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            
            if(false == tdmpClient.requestCfgRestoreStart(localCfgFile)){
                logger.error("requestCfgRestoreStart failed");
                session.setErrNo(TdmpHelper.ERR_CONFIG_FILE_SET);
                return -1;
            }
            
            session.setNeedToReply(false);
            logger.info("requestCfgRestoreStart Successfully");
            
            
            
            break;
        }
        
        // Uses the same forwarding pattern. On failure, errNo is the literal -15 rather than a
        // TdmpHelper constant. On success, ERR_SUCCESS is stored, but it is not posted because
        // needToReply is off.
        case TdmpHelper.MSG_ID_USR_WIRELESS_CFG_GET:
            {
                logger.debug("MSG_ID_USR_WIRELESS_CFG_GET");
                
                session.setNeedToReply(true);
                session.setMsgId(requestMsg.getMsgId());
                session.setReplyMsg(replyMsg);
                
                if(null == tdmpClient){
                    logger.debug("Null tdmpclient");
                    session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                    return -1;
                }
                
                logger.debug("Start [MSG_ID_USR_WIRELESS_CFG_GET]");
                
                /*call tdmpclinet requestWirelessCfg function*/
                if(false == tdmpClient.requestWirelessCfgGet()){
                    logger.error("requestWirelessCfgGet failed");
                    session.setErrNo(-15);
                    return -1;
                }
                
                logger.debug("requestWirelessCfgGet successfully");
                session.setNeedToReply(false);
                session.setErrNo(TdmpHelper.ERR_SUCCESS);
                break;
            }
        // The MsgConfig body is handed to the client without a null check. Failure sets the same
        // literal -15 as the wireless get.
        case TdmpHelper.MSG_ID_USR_WIRELESS_CFG_SET:
        {
            logger.debug("MSG_ID_USR_WIRELESS_CFG_SET");
            
            MsgConfig inConfig = (MsgConfig)requestMsg.getMsgObj();
            
            session.setNeedToReply(true);
            session.setMsgId(requestMsg.getMsgId());
            session.setReplyMsg(replyMsg);
            
            if(null == tdmpClient){
                logger.debug("Null tdmpclient");
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            
            logger.debug("Start [MSG_ID_USR_WIRELESS_CFG_SET]");
            
            /*call tdmpclinet requestWirelessCfg function*/
            if(false == tdmpClient.requestWirelessCfgSet(inConfig)){
                logger.error("requestWirelessCfgGet failed");
                session.setErrNo(-15);
                return -1;
            }
            logger.error("requestWirelessCfgGet successfully");
            session.setNeedToReply(false);
            session.setErrNo(TdmpHelper.ERR_SUCCESS);
            break;
        }
        
        // Tears everything down after the peer closes, with no reply because needToReply stays
        // false. Unlike resetConn, it does not check connection states first, and it releases the
        // forward only by clearing pf, without calling destroyPortForward. Afterwards
        // getConnStatus reports CONN_STATUS_DISCONNECTED, because the fields are null.
        case TdmpHelper.MSG_ID_USR_PEER_CLOSE:
        {
            logger.info("MSG_ID_USR_PEER_CLOSE");
            
            logger.info("Peer Close and Now I close myself!");
            
            if(null!= tdmpClient)
            {
                tdmpClient.close();
                tdmpClient = null;
            }
            
            if(null != pf)
            {
                pf = null;
            }
            
            if(null != sshConn)
            {
                sshConn.destroySSHConn();
                sshConn =null;
            }
            
            break;
        }
        
        // Second backup step: the body gives the path on the peer side. The checks run in the
        // order peer result, peer path, client, local file, and each failure replies under
        // MSG_ID_USR_CONFIG_FILE_GET with its own errNo. For example, if no
        // MSG_ID_USR_CONFIG_FILE_GET came first, localCfgFile is null and the reply is
        // ERR_NULL_PARAM.
        case TdmpHelper.MSG_ID_USR_CONFIG_FILE_GET_START:
        {
            logger.info("MSG_ID_USR_CONFIG_FILE_GET_START\n");
            MsgConfigFile peerConfigFile = (MsgConfigFile)requestMsg.getMsgObj();
            session.setReplyMsg(replyMsg);
            session.setNeedToReply(true);
            session.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_FILE_GET);
            
            if(null == peerConfigFile || peerConfigFile.getResult() != 0){
                logger.error("Recv msg tell me failed!");
                session.setErrNo(TdmpHelper.ERR_FAILED);
                return -1;
            }
            
            if(null == peerConfigFile.getFileNameString()){
                logger.error("The peer not tell me where to get the config file");
                session.setErrNo(TdmpHelper.ERR_NULL_PARAM);
                return -1;
            }
            
            if(null == tdmpClient){
                logger.error("Null tdmp conn");
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            
            if(null == localCfgFile){
                logger.error("Null cfgFile");
                session.setErrNo(TdmpHelper.ERR_NULL_PARAM);
                return -1;
            }
            
            logger.debug("Copy config file from device...[" + localCfgFile.getFileNameString() + "]");
            // Copies from the peer path into the local file, the opposite direction to the restore
            // copy.
            ScpFrom scpFrom = new ScpFrom(sshConn,peerConfigFile.getFileNameString(),localCfgFile.getFileNameString());
            if(false == scpFrom.ExecCmd()){
                logger.error("scpFrom execCmd error!");
                session.setErrNo(TdmpHelper.ERR_SCPFROM);
                return -1;
            }
            
            logger.debug("Copy config file from the device successfully");
            // The result of the client's end request is not checked. Completion is signalled by
            // posting MSG_ID_USR_CONFIG_FILE_GET_END with result 0 to this thread's own request
            // queue, so the final reply to the caller comes from that message's handler.
            tdmpClient.requestCfgBackupEnd();
            
            //post the backup end message to our own queue
            TdmpCmdMessage msg = new TdmpCmdMessage();
            MsgResult myResult = msg.new MsgResult();
            myResult.setResult(0);
            msg.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_FILE_GET_END);
            msg.setMsgObj(myResult);
            this.PostMessage(msg);
            
            session.setNeedToReply(false);
            break;
        }
        
        // Finishes the backup and replies under MSG_ID_USR_CONFIG_FILE_GET. A zero result clears
        // localCfgFile, so a later start step without a new request fails its null check. A
        // nonzero result keeps localCfgFile and replies ERR_CONFIG_FILE_GET. The message posted by
        // the start step always carries 0.
        case TdmpHelper.MSG_ID_USR_CONFIG_FILE_GET_END:
        {
            logger.info("MSG_ID_USR_CONFIG_FILE_GET_END");
            MsgResult result = (MsgResult)requestMsg.getMsgObj();
            session.setReplyMsg(replyMsg);
            session.setNeedToReply(true);
            session.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_FILE_GET);
            
            if(result.getResult() != 0){
                logger.error("MSG_ID_USR_CONFIG_FILE_GET_END FAILED");
                session.setErrNo(TdmpHelper.ERR_CONFIG_FILE_GET);
                return -1;
            }
            localCfgFile = null;
            session.setErrNo(TdmpHelper.ERR_SUCCESS);
            break;
        }
        
        // Restore counterpart of MSG_ID_USR_CONFIG_FILE_GET_START, with the same check order and
        // MSG_ID_USR_CONFIG_FILE_SET as the reply id. It copies from localCfgFile to the peer path
        // instead.
        case TdmpHelper.MSG_ID_USR_CONFIG_FILE_SET_START:
        {
            logger.info("MSG_ID_USR_CONFIG_FILE_SET_START\n");
            MsgConfigFile peerConfigFile = (MsgConfigFile)requestMsg.getMsgObj();
            session.setReplyMsg(replyMsg);
            session.setNeedToReply(true);
            session.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_FILE_SET);
            
            logger.info("peerConfigFile = "+peerConfigFile);
            if(null != peerConfigFile)
                logger.info("peerConfigFile.getResult() = "+peerConfigFile.getResult());
            
            
            
            if(null == peerConfigFile || peerConfigFile.getResult() != 0){
                logger.error("Recv msg tell me failed!");
                session.setErrNo(TdmpHelper.ERR_FAILED);
                return -1;
            }
            
            if(null == peerConfigFile.getFileNameString()){
                logger.error("The peer not tell me where to put the config file");
                session.setErrNo(TdmpHelper.ERR_NULL_PARAM);
                return -1;
            }
            
            if(null == tdmpClient){
                logger.error("Null tdmp conn");
                session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                return -1;
            }
            
            if(null == localCfgFile){
                logger.error("Null cfgFile");
                session.setErrNo(TdmpHelper.ERR_NULL_PARAM);
                return -1;
            }
            
            logger.debug("Copy config file from device...[" + localCfgFile.getFileNameString() + "]");
            ScpTo scpTo = new ScpTo(sshConn,localCfgFile.getFileNameString() ,peerConfigFile.getFileNameString());
            if(false == scpTo.ExecCmd()){
                logger.error("scpTo execCmd error!");
                session.setErrNo(TdmpHelper.ERR_SCPTO);
                return -1;
            }
            
            logger.debug("Copy config file to the device successfully");
            // As in the backup flow, the end request's result is not checked, and completion comes
            // from the MSG_ID_USR_CONFIG_FILE_SET_END message posted just below with result 0.
            tdmpClient.requestCfgRestoreEnd();
            
            //post the restore end message to our own queue
            TdmpCmdMessage msg = new TdmpCmdMessage();
            MsgResult myResult = msg.new MsgResult();
            myResult.setResult(0);
            msg.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_FILE_SET_END);
            msg.setMsgObj(myResult);
            this.PostMessage(msg);
            session.setNeedToReply(false);
            
            break;
        }
        
        // Mirrors MSG_ID_USR_CONFIG_FILE_GET_END for the restore. Success clears localCfgFile, and
        // failure keeps it and replies ERR_CONFIG_FILE_SET under MSG_ID_USR_CONFIG_FILE_SET.
        case TdmpHelper.MSG_ID_USR_CONFIG_FILE_SET_END:
        {
            logger.info("MSG_ID_USR_CONFIG_FILE_SET_END");
            MsgResult result = (MsgResult)requestMsg.getMsgObj();
            session.setReplyMsg(replyMsg);
            session.setNeedToReply(true);
            session.setMsgId(TdmpHelper.MSG_ID_USR_CONFIG_FILE_SET);
            
            if(result.getResult() != 0){
                logger.error("MSG_ID_USR_CONFIG_FILE_SET_END FAILED");
                session.setErrNo(TdmpHelper.ERR_CONFIG_FILE_SET);
                return -1;
            }
            
            localCfgFile = null;
            session.setErrNo(TdmpHelper.ERR_SUCCESS);
            break;
        }
        
        // Uses the same forwarding pattern as the wireless get, including errNo -15 on failure and
        // no reply once the client accepts the request.
        case TdmpHelper.MSG_ID_USR_WIRELESS_TBL_GET:
            {
                logger.debug("MSG_ID_USR_WIRELESS_TBL_GET");
                
                session.setNeedToReply(true);
                session.setMsgId(requestMsg.getMsgId());
                session.setReplyMsg(replyMsg);
                
                if(null == tdmpClient){
                    logger.debug("Null tdmpclient");
                    session.setErrNo(TdmpHelper.ERR_CONN_NOT_BUILT);
                    return -1;
                }
                
                logger.debug("Start [MSG_ID_USR_WIRELESS_TBL_GET]");
                
                /*call tdmpclinet requestWirelessTblGet function*/
                if(false == tdmpClient.requestWirelessTblGet()){
                    logger.error("requestWirelessCfgGet failed");
                    session.setErrNo(-15);
                    return -1;
                }
                
                logger.debug("requestWirelessCfgGet successfully");
                session.setNeedToReply(false);
                session.setErrNo(TdmpHelper.ERR_SUCCESS);
                break;
            }
        // Never replies. needToReply stays false from the loop's reset, a null client returns 0,
        // and the result of the client call is not checked.
        case TdmpHelper.MSG_ID_USER_SYSINFO_SET:
        {
            MsgSystemInfoSet msgSysInfo = (MsgSystemInfoSet)requestMsg.getMsgObj();
            
            logger.info("MSG_ID_USER_SYSINFO_SET");
            if(null == tdmpClient){
                System.out.println("tdmpClient is null");
                return 0;
            }
            
            tdmpClient.requestSysInfoSet(msgSysInfo);
            break;
        }
        
        // Unknown user ids return 0 with no reply, since nothing sets needToReply.
        default:
            break;
        }
        
        return eRet;
    }
    
    
    /*
     * Dispatch command message to different modules.
     * */
    private int dispach(TdmpHandlerSession session)
    {
        // Splits messages by id range. Ids at or below MSG_ID_VOID or above MSG_ID_USR_MAX are
        // rejected, ids up to MSG_ID_SYS_MAX go to dispachSys, and the rest go to dispachUsr. A
        // rejected id returns ERR_INVALID_MSGID while needToReply is still false from the loop's
        // reset, so no branch in loop() posts a reply for it.
        int result =0;
        
        /*fetch request message*/
        TdmpCmdMessage requestMsg = session.getRequestMsg();
            
        if(requestMsg.getMsgId() <= TdmpHelper.MSG_ID_VOID || requestMsg.getMsgId() > TdmpHelper.MSG_ID_USR_MAX){
            logger.error("Invalid msgId = [%d]\n",requestMsg.getMsgId());
            return TdmpHelper.ERR_INVALID_MSGID;
        }
            
        else if(requestMsg.getMsgId() <= TdmpHelper.MSG_ID_SYS_MAX)
        {
            logger.debug("Sys message= [" + requestMsg.getMsgId()+"]");
            return dispachSys(session);
        }
        else{
            result = dispachUsr(session);
            logger.debug("dispatch usr result = " +result);
            logger.debug("MsgId = " +session.getRequestMsg().getMsgId());
            return result;
        }
    }
    
    
    /*
     * Reply operation to outside.
     * */
    private int reply(TdmpHandlerSession session)
    {
        // Chooses the reply id: the id a handler set with setMsgId, or the request's own id when
        // that id was left at MSG_ID_VOID. The message result is replaced by the session's errNo,
        // so a result set earlier, such as loop()'s default -1, does not survive. Returns -1 if
        // the post is interrupted and ERR_NULL_PARAM when no reply message is attached.
        TdmpCmdMessage replyMsg = session.getReplyMsg();
        
        logger.debug("Replying the message!");
        
        if(null != replyMsg){
            try {
                if(session.getMsgId() == TdmpHelper.MSG_ID_VOID)
                {
                    session.getReplyMsg().setMsgId(session.getRequestMsg().getMsgId());
                }
                else
                {
                    session.getReplyMsg().setMsgId(session.getMsgId());
                }
                
                session.getReplyMsg().setResult(session.getErrNo());
                logger.debug("notifyMessageQueue post the reply message!");
                notifyMessageQueue.PostMessage(session.getReplyMsg());
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
        }
        
        else{
            logger.debug("Null param!");
            return TdmpHelper.ERR_NULL_PARAM;
        }
        return 0;
    }
    

            
    /**
     * Sleeps 10 ms at a time while the request queue is empty. Otherwise it reads how many
     * requests are queued and handles that many as one batch. The exit flag set by MSG_ID_SYS_EXIT
     * is checked only between batches, so the rest of that batch is still attempted after the exit
     * message.
     */
    private void loop()
    {
        TdmpCmdMessage cmdMsg = null;
        long messageCnt = 0;
        TdmpHandlerSession session = new TdmpHandlerSession();

        /*If the message queue is not ready*/
        if(null == this.postMessageQueue)
        {
            System.err.println("Null queue");
            return;
        }
        
        /*Start the loop*/
        while(!session.isCmdExit())
        {
            messageCnt = postMessageQueue.GetMessageCnt();
            
            if(messageCnt <= 0){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            
            /*Access the message queue*/
            while(messageCnt > 0)
            {
                /*fetch a command message*/
                cmdMsg = postMessageQueue.PeekMessage();
                // A null peek ends the batch early, and the outer loop then reads the count again.
                if (null == cmdMsg){
                    logger.error("Null msg!");
                    break;
                }
                
                logger.debug("-----------------------");
                logger.debug("Proc command message  = [" + cmdMsg.getMsgId()+"]");
                
                /*put into session*/
                session.setRequestMsg(cmdMsg);
                // The reply flag, reply id and error number are reset before each dispatch because
                // the session is reused. dispachUsr also clears the previous reply message, but
                // dispachSys does not.
                session.setNeedToReply(false);
                session.setMsgId(TdmpHelper.MSG_ID_VOID);
                session.setErrNo(TdmpHelper.ERR_SUCCESS);
                
                
                
                /*Start process*/
                int dispatchResult = dispach(session);
                // For a result of 0, a reply is posted only if the handler asked for one. When no
                // reply message is attached, a bare message is built with result 0 and the
                // session's reply id before it is posted.
                if( 0 == dispatchResult)
                {
                    logger.debug("dispach successfully");
                    if(session.isNeedToReply())
                    {
                        TdmpCmdMessage msgCmdMessage ;
                        if(null == session.getReplyMsg())
                        {
                            msgCmdMessage = new TdmpCmdMessage();
                            msgCmdMessage.setResult(0);
                            msgCmdMessage.setMsgId(session.getMsgId());
                            session.setReplyMsg(msgCmdMessage);
                        }
                                
                        logger.debug("Ready to reply");

                            
                        if( 0 != reply(session)){
                            logger.error("Reply failed");
                        }
                        else{
                            logger.debug("Reply successfully");
                        }
                            
                    }
                    else {
                        logger.debug("No need to Reply!");
                    }
                }
                else if( -2 == dispatchResult){
                    if(session.isNeedToReply())
                    {
                        if( 0 != reply(session)){
                            logger.error("Reply failed");
                        }
                        else{
                            logger.debug("Reply successfully");
                        }
                    }
                }
                else
                {
                    // Any other result, such as -1 from a failed handler check, is treated as a
                    // failure. The default message gets result -1, but reply() then replaces it
                    // with the session's errNo.
                    logger.error("dispach failed");
                    if(session.isNeedToReply())
                    {
                        TdmpCmdMessage msgCmdMessage ;
                        if(null == session.getReplyMsg())
                        {
                            msgCmdMessage = new TdmpCmdMessage();
                            msgCmdMessage.setResult(-1);
                            msgCmdMessage.setMsgId(session.getMsgId());
                            session.setReplyMsg(msgCmdMessage);
                        }
                                
                        logger.error("Ready to reply");
                            
                        if( 0 != reply(session)){
                            logger.error("Reply failed");
                        }
                        else{
                            logger.debug("Reply successfully");
                        }
                    }
                }
                
                /*decrease the message counter*/
                messageCnt--;
            }
        }
    }

    
    /**
     * Blocks the calling thread until loop() ends. That happens after MSG_ID_SYS_EXIT sets the
     * exit flag, or at once if the request queue is null.
     */
    public void run ()
    {
        this.loop();
        logger.debug("Thead[" + Thread.currentThread().getId()+"] exit!");
    }


}
