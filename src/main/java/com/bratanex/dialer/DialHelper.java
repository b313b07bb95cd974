/*
 * Keeps one shared DialHelper per process that binds the telephony service and turns dialer
 * actions into calls on ICallControl. Dialing starts in callNumber, which picks a line (SIM slot,
 * PSTN or SIP), either through an ActionSheet or directly. It then hands the number to the Android
 * call intent for SIM slots, or to a background DialThread that sends queued numbers to the
 * service one at a time. The service connection, the call status and the dial-done flag are shared
 * by all methods. initialize must run once before lines are offered, because it loads the SIM
 * suffix, binds the service and starts the dial thread; isServiceConnected calls it lazily when
 * the service is missing.
 */
package com.bratanex.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.bratanex.dialer.tele.InCallWindow;
import com.bratanex.dialer.tele.MissedCallNotifier;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.TcpClient;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.widget.ActionSheet;
import com.bratanex.extra.ProcessDialog;
import com.bratanex.tele.ICallControl;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.pstn.PstnHelper;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.Callback;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide singleton that wraps the bound ICallControl (TeleService) and funnels all call, line and
 * config commands through it. Methods that need the service return a failure value (false, null or
 * -1) while it is not bound.
 */
public class DialHelper {
    /**
     * The single shared object; it is set only by the first constructor call, and getInstance()
     * returns null until then.
     */
    private static DialHelper instance;
    private Context appContext;
    /**
     * Text appended to SIM operator names in the line chooser; it is loaded only in initialize, so
     * appendSimSuffix depends on initialize having run.
     */
    private String simSuffix;
    private ICallControl teleService;
    /**
     * Last value read by refreshCallStatus; an unbound refresh leaves it unchanged, so it can be
     * stale.
     */
    private int callStatus;
    /**
     * Callbacks registered while unbound; each gets "Connected" once on the next connection, and
     * then the list is cleared.
     */
    private List<Callback> pendingCallbacks;
    private boolean serviceBound=false;
    /**
     * Set by notifyInitialized when the service is not yet bound, so that onServiceConnected sends
     * the "inited" broadcast later.
     */
    private boolean dialPending=false;
    private DialThread dialThread;
    private boolean recording=false;
    /**
     * Line keys offered by callNumber; they are matched case-insensitively as sim1, sim2, pstn, or
     * sip followed by a digit.
     */
    public static List<String> simLines;
    public static List<String> sipLines;
    /**
     * Created with the no-argument Handler constructor, so it uses the Looper of the thread that
     * constructs DialHelper; that thread must have one.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Rebind request, posted after a disconnect or a failed bind; "post" lets
                // bindTeleService skip its time gate.
                case -4:
                    bindTeleService("post");
                    break;
            }
        }
    };
    /**
     * Turns the implicit action intent into an explicit one by looking up which service handles
     * it.
     */
    private static Intent resolveServiceIntent(Context context, Intent service) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> rsList = pm.queryIntentServices(service, 0);
        Intent resIntent = null;
        // Only an exact single match is accepted; no match or several matches give null.
        if (rsList != null && rsList.size() == 1) {
            ResolveInfo ri = (ResolveInfo) rsList.get(0);
            String pn = ri.serviceInfo.packageName;
            String cn = ri.serviceInfo.name;
            ComponentName cName = new ComponentName(pn, cn);
            resIntent = new Intent(service);
            resIntent.setComponent(cName);
        }
        return resIntent;
    }
    public static DialHelper getInstance(){
        return instance;
    }
    /**
     * Returns the existing object if there is one; otherwise the constructor registers the new
     * object as the shared one.
     */
    public static DialHelper getInstance(Context context){
        return instance!=null?instance:new DialHelper(context);
    }
    /**
     * Only the first object becomes the shared one and gets its context and lists; a later direct
     * construction leaves its own fields null and does not replace the shared object.
     */
    public DialHelper(Context context){
        if(instance==null){
            appContext=context;
            instance=this;
            simLines =new ArrayList<>();
            sipLines =new ArrayList<>();
            pendingCallbacks=new ArrayList<>();
        }
    }
    private boolean initialized=false;
    /**
     * Both stay true until a fetch succeeds, so non-forced loadLines and loadAccounts calls keep
     * retrying; unbond sets them back to true.
     */
    private boolean pstnConfigPending=true;
    private boolean sipConfigPending=true;
    /**
     * Holds a System.currentTimeMillis() value once a bind has been tried, which is always far
     * above the 1e4 gate in bindTeleService.
     */
    private long lastBindTime=-1;
    /**
     * Receives the binder for the telephony service and turns it into ICallControl, then flushes
     * deferred work.
     */
    private ServiceConnection reConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            teleService = ICallControl.Stub.asInterface(service);
            if (teleService != null) {
                serviceBound=true;
                LogUtil.logInfo("BrataNex.DialHelper", "TeleService.onConnected. state=-1. ATD="+dialPending);
                // Completes a notifyInitialized call that came in while unbound.
                if(dialPending){
                    dialPending=false;
                    notifyInitialized();
                }
                refreshCallStatus();
                Callback callback;
                // Each waiting callback is told once; the list is cleared afterwards so none is
                // told twice.
                for(Iterator<Callback> it=pendingCallbacks.iterator();it.hasNext();){
                    callback=it.next();
                    callback.onMessage("Connected");
                }
                pendingCallbacks.clear();
            }
        }
        // On loss, clears the service so all calls return their failure values, and asks the
        // handler to rebind; that request bypasses the time gate.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            teleService = null;
            //事后重新绑定的...
            handler.sendEmptyMessage(-4);
        }
    };
    /**
     * Passes subCmd to the service's getRank and returns its number, or -1 when unbound or the
     * call fails.
     */
    public int queryStatus(String subCmd){
        if(!isServiceConnected()){
            return -1;
        }
        try{
            return teleService.getRank(subCmd);
        }catch(RemoteException ex){
            LogUtil.logException("BrataNex.DialHelper", ex);
            return -1;
        }
    }
    private String localNumber;
    /**
     * True from the moment a real number is handed to the service until a refresh reads status 0;
     * while true, callNumber refuses new calls.
     */
    private boolean dialDone=false;
    /**
     * Entry point for a user-dialed number. It refuses while a call is under way, sends the number
     * on the current call when the status is 2, and otherwise chooses the line to dial.
     */
    public void callNumber(Activity activity,String number,final String peer){
        // Null numbers and numbers that begin with '-' are ignored without any message.
        if(number==null||number.startsWith("-")){
            return;
        }
        // Removes spaces, parentheses and dashes; for example, "(010) 555-12 34" becomes
        // "0105551234".
        final String phone=stripPhoneFormat(number);
        refreshCallStatus();
        // Only statuses 0 and 2 are allowed through; an unbound refresh keeps the previous status,
        // which then decides.
        if(dialDone||(callStatus!=0&&callStatus!=2)){
            LogUtil.logWarn("BrataNex.DialHelper", "Busying! onCallNumber: dialdone=" + dialDone + ", status=" + callStatus);
            showMessageDialog(activity, R.string.str_err_busying);
            return;
        }
        // A ';' after the first character limits dialing to non-PSTN lines; a leading ';' does not
        // count.
        boolean dialImsOnly=number.indexOf(';')>0;
        if(callStatus==2){
            if(!dialImsOnly){
                String sipnum= PstnHelper.toDialNumber(appContext,phone);
                dialOnLine("VTS"+sipnum, 90);
                Intent it2=new Intent("bratanex.dialer.ACTION");
                it2.putExtra("act","dialdone");
                it2.putExtra("number", sipnum);
                SysUtil.sendDialerBroadcast(appContext, it2);
            }
            return;
        }
        // The chooser is used unless the device is Ir2 and exactly one line exists in total; that
        // single-line case skips to the direct dial below.
        if(!PstnConfig.isIr2Device()||(simLines.size()+ sipLines.size()!=1)){
            String line;
            ActionSheet actionSheet=new ActionSheet(activity).create().setCancelable(true).setCanceledOnTouchOutside(true);
            List<String> dialLines=new ArrayList<String>();
            for(int i = 0; i< simLines.size(); i++){
                line = simLines.get(i);
                if(!dialImsOnly||!"pstn".equalsIgnoreCase(line)){
                    dialLines.add(line);
                }
            }
            for(int i = 0; i< sipLines.size(); i++){
                line = sipLines.get(i);
                if(!dialImsOnly||!"pstn".equalsIgnoreCase(line)){
                    dialLines.add(line);
                }
            }
            // With only one usable line there is no chooser and the number is dialed on that line
            // at once.
            if (dialLines.size() == 1) {
                dialNumber(activity,lineIdOf(dialLines.get(0)),phone);
                return;
            }
            // Counts the lines that addDialOption could turn into options; unknown keys are
            // skipped.
            int count=0;
            for(int i = 0; i< dialLines.size(); i++){
                count += addDialOption(activity,actionSheet,dialLines.get(i),phone)?1:0;
            }
            // If no key produced an option, nothing is shown, not even the copy action.
            if(count<1){
                return;
            }
            // The copy action is offered only for normal numbers, and is added after the line
            // options so it appears last.
            if (!dialImsOnly) {
                actionSheet.addAction(activity.getResources().getString(R.string.dial_copy_number), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                    @Override
                    public void onSelect(int position) {
                        StringUtil.copyText(activity,phone,activity.getResources().getString(R.string.str_number));
                    }
                });
            }
            actionSheet.show();
            return;
        }
        // Ir2 device with one line: a SIM line is preferred, and otherwise the single SIP or PSTN
        // line is used.
        String sipLine;
        int lineId;
        if(simLines.size()>0){
            sipLine =simLines.get(0);
            lineId = lineIdOf(sipLine);
        }else{
            sipLine=sipLines.get(0);
            lineId = lineIdOf(sipLine);
        }
        // IMS-only numbers need a line above 90 (SIP); PSTN and SIM ids get an error dialog
        // instead.
        if (dialImsOnly&&lineId<=90) {
            showMessageDialog(activity, R.string.str_error_only_sip_support);
        } else {
            dialOnLine(phone,lineId);
        }
    }
    /**
     * Shows a message with only an OK button, which just closes the dialog.
     */
    private void showMessageDialog(Activity activity, int msgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.str_ok,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Ids of 90 and above go to the service queue. Lower ids, including -1 for unknown, start the
     * Android call intent, and an empty or null number is then ignored.
     */
    private void dialNumber(Activity activity,int lineIndex,String number){
        if(lineIndex>=90){
            dialOnLine(number, lineIndex);
        }else if(number!=null&&number.length()>0){
            Uri uri=Uri.parse("tel:"+number);
            Intent intent=new Intent(Intent.ACTION_CALL,uri);
            // SIM extras are added only for a real slot and only when a second SIM serial is
            // known; otherwise the system picks the SIM.
            if(lineIndex < 0 || SimHelper.sim2SerialNumber == null) {
                activity.startActivity(intent);
            }else{
                SimHelper.putSimExtras(intent,lineIndex);
                activity.startActivity(intent);
            }
        }
    }
    /**
     * Adds one chooser entry for lineKey and returns whether it did. PSTN maps to id 90, SIM keys
     * to a resolved slot, and SIP keys to 91 and up.
     */
    private boolean addDialOption(Activity activity, ActionSheet actionSheet, String lineKey,final String number){
        if("pstn".equalsIgnoreCase(lineKey)){
            actionSheet.addAction(activity.getResources().getString(R.string.dial_by_pstn), ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
                @Override
                public void onSelect(int position) {
                    dialNumber(activity, 90, number);
                }
            });
            return true;
        }
        String textTemplate=activity.getResources().getString(R.string.dial_by_simx);
        String simLabel=null;
        int lineIndex=-1;
        if("sim1".equalsIgnoreCase(lineKey)){
            // The label is the operator name plus the SIM suffix, put in place of "#1" in the
            // template text.
            simLabel=appendSimSuffix(SimHelper.sim1OperatorName);
            simLabel=textTemplate.replace("#1",simLabel);
            lineIndex=SimHelper.resolveSlot(0);
        }else if("sim2".equalsIgnoreCase(lineKey)){
            simLabel=appendSimSuffix(SimHelper.sim2OperatorName);
            simLabel=textTemplate.replace("#1",simLabel);
            lineIndex=SimHelper.resolveSlot(1);
        }else if(lineKey!=null&&lineKey.length()>=4&&(lineKey.startsWith("sip")||lineKey.startsWith("SIP"))){
            simLabel=lineKey.toUpperCase();
            simLabel=textTemplate.replace("#1",simLabel);
            // For example, "sip2" gives '2' - '1' + 91 = 92.
            lineIndex=lineKey.charAt(3)-'1'+91;
        }else{
            // Unknown keys add nothing, and callNumber does not count them.
            return false;
        }
        final int fLineIndex=lineIndex;
        actionSheet.addAction(simLabel,ActionSheet.ActionColor.Blue, new ActionSheet.ActionListener() {
            @Override
            public void onSelect(int position) {
                dialNumber(activity,fLineIndex,number);
            }
        });
        return true;
    }
    /**
     * Adds the service's line prefix to the number. For example, id 90 makes "123" into "pstn:123"
     * and id 92 makes it "sip2:123". Strings that start with "AT", and ids below 90, are left
     * unchanged.
     */
    private String applyLinePrefix(String phone,int lineIndex){
        if(!phone.startsWith("AT")){
            if(lineIndex==90){
                phone="pstn:"+phone;
            }else if(lineIndex>=91){
                phone="sip"+(lineIndex-91+1)+":"+phone;
            }
        }
        return phone;
    }
    // Line index: SIM slots below 90, PSTN is 90, SIP line n is 90+n.
    public static int lineIdOf(String line){
        if("sim1".equalsIgnoreCase(line)){
            return SimHelper.resolveSlot(0);
        }
        if("sim2".equalsIgnoreCase(line)){
            return SimHelper.resolveSlot(1);
        }
        if("pstn".equalsIgnoreCase(line)){
            return 90;
        }
        // Same digit rule as addDialOption: "SIP1" gives 91.
        if(line!=null&&(line.startsWith("sip")||line.startsWith("SIP"))){
            return line.charAt(3)-'1'+91;
        }
        return -1;
    }
    /**
     * Starts the telephony service and binds it. If it cannot be found, it retries every second
     * through the handler.
     */
    private void bindTeleService(String from){
            // Skips if already bound. After the first attempt, only "post" calls from the handler
            // can bind again.
            if(teleService!=null || lastBindTime>1e4&&!"post".equals(from)){//10 秒
                return;
            }
            lastBindTime=System.currentTimeMillis();
            try{
                Intent telectIntent = new Intent();
                telectIntent.setAction("com.bratanex.tele.TeleService");
                // A null resolved intent makes the Intent copy constructor throw, so the catch
                // below handles a missing service with the same retry.
                Intent eIntent = new Intent(resolveServiceIntent(appContext, telectIntent));
                // startService returns null when no such service exists; binding is tried only
                // after a successful start.
                if(appContext.startService(eIntent)!=null){
                    appContext.bindService(eIntent, reConnection, Context.BIND_AUTO_CREATE);
                }else{
                    // A rebind one second later, sent as "post" so the time gate does not block
                    // it.
                    handler.sendEmptyMessageDelayed(-4, 1000);
                }
            }catch(Exception ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
                handler.sendEmptyMessageDelayed(-4, 1000);
            }
    }
    /**
     * Removes formatting characters only; other symbols such as '+', ';' and '#' stay in the
     * number.
     */
    private String stripPhoneFormat(String phone){
        if(phone!=null){
            phone=phone.replace(" ","");
            phone=phone.replace("(","");
            phone=phone.replace("-","");
            phone=phone.replace(")","");
        }
        return phone;
    }
    /**
     * Appends simSuffix unless the name already starts with it; a null operator name is not
     * handled.
     */
    private String appendSimSuffix(String operator){
        if(!operator.startsWith(simSuffix)){
            operator=operator+simSuffix;
        }
        return operator;
    }
    private void resetDialDone(){
        setDialDone(false);
    }
    /**
     * Worker thread that sends queued dial strings to the service in order, so the binder call
     * does not run on the calling thread.
     */
    private class DialThread extends Thread{
        private boolean running=false;
        /**
         * True only while the thread is parked, so enqueueDial notifies only when a wakeup is
         * needed.
         */
        private boolean waiting;
        private boolean stopRequested=false;
        /**
         * FIFO queue of prefixed dial strings. Adds and removes go through the synchronized
         * queueNumber.
         */
        private List<String> pendingNumbers=new ArrayList<String>();
        DialThread(){
        }
        /**
         * Prefixes the number for its line, queues it, wakes the worker if it is parked, and
         * returns the queue length after the add.
         */
        public int enqueueDial(String phone,int lineIndex){
            phone=applyLinePrefix(phone,lineIndex);
            queueNumber(phone);
            int size=pendingNumbers.size();
            // The number stays queued even when the service is missing, and the worker sends it
            // once woken.
            if(teleService==null){
                LogUtil.logError("BrataNex.DialHelper","dialThread: teleService is null!");
            }else{
                // notify needs the thread's monitor, the same one the worker waits on.
                synchronized (this){
                    if(waiting){
                        notify();
                    }
                }
            }
            return size;
        }
        /**
         * Acts as both push and pop under one lock: a non-null number is appended, and null
         * removes and returns the head. Popping from an empty queue throws.
         */
        synchronized String queueNumber(String number){
            if(number==null){
                number = pendingNumbers.get(0);
                pendingNumbers.remove(0);
            }else{
                pendingNumbers.add(number);
            }
            return number;
        }
        /**
         * Sets the flag and wakes a parked worker. The worker first drains what is queued and then
         * exits.
         */
        void requestStop(){
            synchronized (this){
                stopRequested=true;
                notify();
            }
        }
        @Override
        public void run(){
            String number;
            running=true;
            // Clearing the flag at start means a stop asked for before the thread ran does not end
            // the restarted thread.
            stopRequested=false;
            while(running){
                waiting=false;
                // Sends everything queued, one dial at a time. A RemoteException is logged and the
                // loop moves on to the next number.
                while(!pendingNumbers.isEmpty()){
                    number=queueNumber(null);
                    if(number==null){
                        continue;
                    }
                    if(!number.startsWith("AT")){
                        // dialDone is set when something follows the last prefix colon. For
                        // example, "pstn:123" has the colon at 4 and length 8, so 4 < 7 gives
                        // true; "pstn:" gives 4 < 4, which is false. "AT" commands leave the flag
                        // as it was.
                        setDialDone(number.length()>0&&number.indexOf(':')<number.length()-1);
                    }
                    LogUtil.logDebug("BrataNex.DialHelper","Dialing ["+number+"] ... isWaiting="+waiting+", size="+pendingNumbers.size());
                    try{
                        teleService.dial(number);
                    }catch(RemoteException ex){
                        LogUtil.logException("BrataNex.DialHelper", ex);
                    }
                }
                // Numbers added during the drain are handled before any waiting.
                if(!pendingNumbers.isEmpty()){
                    continue;
                }
                if(!stopRequested){
                    // Queue and flag are checked again under the lock, so a number or stop that
                    // arrived after the checks above is not missed. The wait goes through
                    // SysUtil.waitOn on this monitor, the one enqueueDial and requestStop notify.
                    synchronized (this){
                        waiting=true;
                        if(pendingNumbers.isEmpty()&&!stopRequested){
                            SysUtil.waitOn(this);
                        }
                    }
                    continue;
                }
                // Reached only with an empty queue and a stop requested; dialOnLine starts a new
                // thread when it next needs one.
                running=false;
                LogUtil.logError("BrataNex.DialHelper","exiting... inRunning >> false");
            }
            running=false;
            LogUtil.logError("BrataNex.DialHelper","dialThread: exit.");
        }
    }
    /**
     * Fetches the PSTN line config over TCP on a new thread, stores it in PstnConfig and
     * broadcasts SETUP/SYNCSETUP. Unless force is set, it runs only while pstnConfigPending is
     * true.
     */
    public void loadLines(final Context context,boolean force){
        if(!force&&!pstnConfigPending){
            return;
        }
        final String dixUdpSeverIp=TeleConfig.loadUdpServer(context);
        // Does nothing when the configured server is the loopback address or Wi-Fi is not
        // connected.
        if("127.0.0.1".equals(dixUdpSeverIp)||!NetUtil.isWifiConnected(context)){
            return;
        }
        new Thread(new Runnable(){
            public void run(){
                TcpClient tcpClient=new TcpClient(context,handler,dixUdpSeverIp, PstnConfig.getSipPortA());
                String configs=tcpClient.getPstnConfig();
                // A null or empty reply leaves pstnConfigPending true, so a later non-forced call
                // tries again.
                if(configs==null||configs.length()<=0){
                    LogUtil.logWarn("BrataNex.DialHelper","getConfig return null! svr="+ TeleConfig.getDevIp() +":"+PstnConfig.getSipPortA());
                    return;
                }
                PstnConfig.loadFromJson(context, configs);
                // The flag is cleared only after PstnConfig has loaded the JSON, so a throw while
                // loading leaves it pending.
                pstnConfigPending=false;
                Intent it=new Intent("bratanex.dialer.ACTION");
                Bundle bundle=new Bundle();
                bundle.putString("act", "SETUP");
                bundle.putString("msg", "SYNCSETUP");
                it.putExtras(bundle);
                SysUtil.sendDialerBroadcast(context,it);
            }
        }).start();
    }
    /**
     * One-time setup: SIM suffix, service bind, dial thread, config sync and SIM init. Later calls
     * only refresh the last call date, and only when method is "init".
     */
    public void initialize(String method,Context context){
        System.currentTimeMillis();
        // isServiceConnected calls this with "this" whenever it finds the service unbound; after
        // the first run those calls do nothing.
        if(initialized){
            if("init".equals(method)){
                SimHelper.queryLastCallDate(context);
            }
            return;
        }
        // Set before the work below, so a nested call through isServiceConnected does not run it
        // twice.
        initialized=true;
        simSuffix=appContext.getResources().getString(R.string.str_sim);
        bindTeleService("init");
        dialThread=new DialThread();
        dialThread.start();
        TeleConfig.syncConfig(context, "helper");
        SimHelper.init(context);
    }
    /**
     * Fetches SIP account config over TCP on a new thread and hands it to SipAccount. It has the
     * same force, loopback and Wi-Fi gates as loadLines.
     */
    public void loadAccounts(final Context context,boolean force){
        if(!force&&!sipConfigPending){
            return;
        }
        final String dixUdpSeverIp=TeleConfig.loadUdpServer(context);
        if("127.0.0.1".equals(dixUdpSeverIp)||!NetUtil.isWifiConnected(context)){
            return;
        }
        new Thread(new Runnable(){
            public void run() {
                TcpClient tcpClient=new TcpClient(context,handler,dixUdpSeverIp,PstnConfig.getSipPortA());
                String config=tcpClient.getSipConfigs();
                // Replies of ten characters or less count as failures and leave sipConfigPending
                // true.
                if(config!=null&&config.length()>10){
                    sipConfigPending=false;
                    SipAccount.syncConfig(context, config);
                }
            }
        }).start();
    }
    /**
     * Sends "handfree:on" or "handfree:off" through lookupCarrier. The reply is ignored, and
     * nothing is sent when unbound.
     */
    public void setHandsFree(boolean flag){
        boolean ok=isServiceConnected();
        try{
            if(ok){
                String subCmd="handfree:"+(flag?"on":"off");
                teleService.lookupCarrier(subCmd);
            }
        }catch(RemoteException ex){
            LogUtil.logException("BrataNex.DialHelper", ex);
        }
    }
    /**
     * Handles a pushed command or incoming number. It returns true only when the service claims it
     * through blockNumber, and returns false on every other path, including when it opens the
     * incoming-call screen.
     */
    boolean handleIncomingCommand(Context context,String phonePressed){
        // When TeleConfig reports telephony available, nothing here runs.
        if(TeleConfig.isTeleAvailable()){
            return false;
        }
        if(phonePressed!=null){
            if(phonePressed.startsWith("PSTNCFG")){
                loadLines(appContext,true);
                return false;
            }else if(phonePressed.startsWith("SIPCFGS")){
                loadAccounts(appContext,true);
                return false;
            }else if(phonePressed.endsWith("/OUTERNERLINK")||phonePressed.endsWith("/OUTERNETUNLINK")){
                queryValue("relay-set "+phonePressed);
                return false;
            }else if("OUTERNERLINK".equals(phonePressed)){
                queryValue("relay-set bind");
                return false;
            }else if("OUTERNETUNLINK".equals(phonePressed)){
                queryValue("relay-set unbind");
                return false;
            }else if(phonePressed.startsWith("IP:")){
                queryValue("relay-set "+phonePressed);
                TeleConfig.loadConfig(appContext,"ip");
                return false;
            }
        }
        // Anything not matched above is offered to the service as "active:" plus the text; a null
        // becomes "active:null".
        boolean ok=isServiceConnected();
        String extraInfo=null;
        try{
            if(ok){
                String subCmd="active:"+phonePressed;
                // The service handled it, so no UI is shown.
                if(teleService.blockNumber(subCmd)){
                    return true;
                }
                extraInfo=teleService.lookupName("relay-line");
            }
        }catch(RemoteException ex){
            LogUtil.logException("BrataNex.DialHelper", ex);
        }
        // While a call screen is up, a phone number is only forwarded to InCallUI by broadcast,
        // and only when ProcessDialog is the active one.
        if(ProcessDialog.callActive||InCallWindow.isAlive){
            if(ProcessDialog.callActive&&PhoneNumberLocator.isPhoneNumber(phonePressed,false)){
                Intent it2=new Intent("bratanex.dialer.ACTION");
                Bundle bundle=new Bundle();
                bundle.putString("act", "InCallUI");
                bundle.putString("tel", phonePressed);
                it2.putExtras(bundle);
                SysUtil.sendDialerBroadcast(appContext,it2);
            }
        }else{
            boolean wifiOn=NetUtil.isWifiConnected(context);
            LogUtil.logDebug("BrataNex.DialHelper","joinActiveMsg: relayLine="+extraInfo+", startActivity .. pop="+ProcessDialog.callActive+", callUi="+ InCallWindow.isAlive);
            // A relay-line answer starting with "40" while Wi-Fi is off stops the incoming screen
            // from opening.
            if(extraInfo!=null&&extraInfo.startsWith("40")&&!wifiOn){
                LogUtil.logError("BrataNex.DialHelper","return. relayLine="+extraInfo+", WiFi="+wifiOn);
                return false;
            }
            Intent intent=new Intent();
            intent.setClass(context, ProcessDialog.class);
            intent.putExtra("act", "incoming");
            intent.putExtra("number", phonePressed);
            // NEW_TASK lets the activity start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return false;
    }
    /**
     * Returns true when already bound; the callback is then neither stored nor called. Otherwise
     * it is queued for the next connection, and the method returns false.
     */
    public boolean registerCallback(Callback callback){
        if(teleService!=null){
            return true;
        }
        pendingCallbacks.add(callback);
        return false;
    }
    /**
     * Returns true once the number is queued, not when it is dialed. It returns false when
     * unbound.
     */
    public boolean dialOnLine(String phone,int lineIndex){
        if(!isServiceConnected()){
            return false;
        }
        // The dial thread exits after stopDialing, so a new one is started as needed.
        if(!dialThread.isAlive()){
            dialThread=new DialThread();
            dialThread.start();
        }
        dialThread.enqueueDial(phone,lineIndex);
        return true;
    }
    /**
     * Sends "sms:" + phone + "#" + message; success means the service replied exactly "OK".
     */
    public boolean sendSms(String phone,String message){
        if(isServiceConnected()){
            try{
                String subCmd="sms:"+phone+"#"+message;
                String result=teleService.lookupCarrier(subCmd);
                return "OK".equals(result);
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return false;
    }
    /**
     * Service's lookupName value for key, or null when unbound or on a RemoteException.
     */
    public String queryValue(String key){
        if(isServiceConnected()){
            try{
                return teleService.lookupName(key);
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
                return null;
            }
        }
        return null;
    }
    /**
     * The worker stops only after its queue is empty, and dialOnLine restarts it.
     */
    public void stopDialing(){
        dialThread.requestStop();
    }
    /**
     * Sends "mute_on" or "mute_off" and returns the service's answer; it returns false when
     * unbound or on error.
     */
    public boolean setMicMute(boolean enable){
        String subCmd;
        boolean isBound=isServiceConnected();
        try{
            if(isBound){
                if(enable){
                    subCmd="mute_on";
                }else{
                    subCmd="mute_off";
                }
                return teleService.blockNumber(subCmd);
            }
        }catch(RemoteException ex){
            LogUtil.logException("BrataNex.DialHelper", ex);
        }
        return false;
    }
    /**
     * Tells the service a contact was deleted or added; the result is not used.
     */
    public void notifyContactChanged(boolean isdelete){
        String subCmd;
        boolean isBound=isServiceConnected();
        try{
            if(isBound){
                if(isdelete){
                    subCmd="bratanex.contacts.CONTACT_BREAK";
                }else{
                    subCmd="bratanex.contacts.CONTACT_ADD";
                }
                teleService.blockNumber(subCmd);
            }
        }catch(RemoteException ex){
            LogUtil.logException("BrataNex.DialHelper", ex);
        }
    }
    /**
     * Not a pure check: an unbound service also triggers initialize, which binds only on its first
     * run.
     */
    public boolean isServiceConnected(){
        if(teleService==null){
            initialize("this",appContext);
            return false;
        }
        return true;
    }
    /**
     * Accepts the call from phone by sending "accept:" plus the number; true only when the reply
     * is "OK".
     */
    public boolean acceptCall(String phone){
        if(isServiceConnected()){
            try{
                String subCmd="accept:"+phone;
                String result=teleService.lookupCarrier(subCmd);
                return "OK".equals(result);
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return false;
    }
    /**
     * Answers the service's active call: its peer comes from "call_info:" ("pstn" for the landline).
     */
    public boolean accept(){
        if(isServiceConnected()){
            try{
                String info=teleService.lookupCarrier("call_info:");
                // Only a reply starting with '{' is parsed. A missing "peer" key gives "" through
                // optString, and JSON errors land in the catch.
                if(info!=null&&info.startsWith("{")){
                    return acceptCall(new org.json.JSONObject(info).optString("peer"));
                }
            }catch(Exception ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return false;
    }
    /**
     * Only sets the cached flag, which isRecording overwrites from the service.
     */
    public void setRecording(boolean onoff){
        recording=onoff;
    }
    /**
     * Refreshes the cache from the service's isWaiting. When unbound it returns false and leaves
     * the cache as it is.
     */
    public boolean isRecording(){
        if(isServiceConnected()){
            try{
                boolean hasRecording=teleService.isWaiting();
                setRecording(hasRecording);
                return recording;
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return false;
    }
    /**
     * Sends "accept_conf:" plus the id; the result is false in every case, so callers cannot tell
     * whether it was sent.
     */
    public boolean joinConference(String confid){
        if(isServiceConnected()){
            try{
                String subCmd="accept_conf:"+confid;
                teleService.lookupCarrier(subCmd);
                return false;
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return false;
    }
    /**
     * Written by the dial thread and cleared by refreshCallStatus on status 0; callNumber refuses
     * calls while it is true.
     */
    public void setDialDone(boolean done){
        dialDone=done;
    }
    /**
     * Asks the service with "online". On true it also records the active network's extra info in
     * localNumber.
     */
    public boolean isPstnOnline(){
        if(isServiceConnected()){
            try{
                if(teleService.blockNumber("online")){
                    // localNumber is updated only on a true answer, so it keeps the last online
                    // value.
                    localNumber= NetUtil.getActiveExtraInfo(appContext);
                    return true;
                }
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        // Unbound: the state the dialer last reported through setPstnOnline.
        return teleService==null&&pstnOnline;
    }
    /**
     * Fallback value, used only while unbound; a bound service that answers false wins over it.
     */
    private boolean pstnOnline=false;
    public void setPstnOnline(boolean online){
        pstnOnline=online;
    }
    /**
     * True when the relay server has bound the PSTN line ("relay-line" answers "200 pstn.r").
     */
    public boolean isRelayBound(){
        return "200 pstn.r".equals(queryValue("relay-line"));
    }
    /**
     * Marks missed calls read in the call log and recounts the missed-call notification.
     */
    public void clearMissedCalls(){
        SimHelper.markCallsRead(appContext);
        MissedCallNotifier.refreshNotification(appContext);
    }
    /**
     * Sends "decline:" plus the number; it returns true even when unbound or the call fails.
     */
    public boolean decline(String phone){
        if(isServiceConnected()){
            try{
                String subCmd="decline:"+phone;
                teleService.lookupCarrier(subCmd);
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper",ex);
            }
        }
        return true;
    }
    /**
     * Resets both pending flags so the next loadLines and loadAccounts calls reload even
     * without force.
     */
    public void unbond(){
        if(isServiceConnected()){
            try{
                teleService.blockNumber("unbond");
                // Flags are reset only when the service call did not throw.
                sipConfigPending=true;
                pstnConfigPending=true;
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
    }
    public void transfer(String target){
        if(isServiceConnected()){
            try{
                String subCmd="transfer:"+target;
                teleService.lookupCarrier(subCmd);
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
    }
    /**
     * Broadcasts "inited" when bound, or defers it to onServiceConnected. It is a no-op when
     * TeleConfig reports telephony unavailable.
     */
    public void notifyInitialized(){
        if(!TeleConfig.isTeleAvailable()){
            return;
        }
        if(serviceBound){
            Intent data=new Intent("bratanex.dialer.ACTION");
            data.putExtra("act", "inited");
            data.putExtra("number", "");
            SysUtil.sendDialerBroadcast(appContext,data);
        }else{
            dialPending=true;
        }
    }
    /**
     * Sends "conf:" plus the id to add it to the conference; the reply is ignored.
     */
    public void addConferenceNumber(String confid){
        if(isServiceConnected()){
            try{
                String subCmd="conf:"+confid;
                teleService.lookupCarrier(subCmd);
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
    }
    /**
     * Reads the status from the service's getVolume into callStatus. Status 0 also clears
     * dialDone, which lets callNumber dial again.
     */
    public int refreshCallStatus(){
        if(isServiceConnected()){
            try{
                callStatus=teleService.getVolume();
                if(callStatus==0){
                    resetDialDone();
                }
                return callStatus;
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        // -1 here does not change callStatus, so later checks see the previous value.
        return -1;
    }
    /**
     * Returns the service reply to "peers:" plus the separator, or null when unbound or on error.
     */
    public String getConference(String peerSep){
        if(!isServiceConnected()){
            return null;
        }
        try{
            String subCmd="peers:"+peerSep;
            return teleService.lookupCarrier(subCmd);
        }catch(RemoteException ex){
            LogUtil.logException("BrataNex.DialHelper", ex);
        }
        return null;
    }
    /**
     * Ends the call through the service's reset; true means the call was made, not that a call
     * existed.
     */
    public boolean hangup(){
        if(isServiceConnected()){
            try{
                teleService.reset();
                return true;
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return false;
    }
    /**
     * Sends "active:" plus lineInfo through lookupCarrier, unlike handleIncomingCommand which uses
     * blockNumber; true only on "OK".
     */
    public boolean acceptWaiting(String lineInfo){
        if(isServiceConnected()){
            try{
                String subCmd="active:"+lineInfo;
                String result=teleService.lookupCarrier(subCmd);
                return "OK".equals(result);
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return false;
    }
    /**
     * Returns the service reply to "info_delays:" plus the filter; when unbound it logs and
     * returns null.
     */
    public String queryState(String peerFilter){
        if(isServiceConnected()){
            try{
                String subCmd="info_delays:"+peerFilter;
                return teleService.lookupCarrier(subCmd);
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }else{
            LogUtil.logError("BrataNex.DialHelper","getUiInfoDelays: Service is null! active="+peerFilter);
        }
        return null;
    }
    /**
     * Service's isConnected answer; false when unbound or on error.
     */
    public boolean isTalking(){
        if(isServiceConnected()){
            try{
                return teleService.isConnected();
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return false;
    }
    /**
     * Sends "hook_flash" through blockNumber; the answer is ignored.
     */
    public void flash(){
        if(isServiceConnected()){
            try{
                teleService.blockNumber("hook_flash");
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
    }
    /**
     * Passes cmd to lookupCarrier unchanged, with no prefix; true only when the reply is "OK".
     */
    public boolean sendCommand(String cmd){
        if(isServiceConnected()){
            try{
                String result=teleService.lookupCarrier(cmd);
                return "OK".equals(result);
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return false;
    }
    /**
     * Raw reply of the service to "missed", or null when unbound or on error.
     */
    public String getMissedCalls(){
        if(isServiceConnected()){
            try{
                return teleService.lookupCarrier("missed");
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return null;
    }
    /**
     * Sends "hold:" plus the number; true only when the reply is "OK".
     */
    public boolean hold(String phone){
        if(isServiceConnected()){
            try{
                String subCmd="hold:"+phone;
                String result=teleService.lookupCarrier(subCmd);
                return "OK".equals(result);
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return false;
    }
    /**
     * Stops the ringtone (the service's ringtone timer). Returns true even when unbound, so the result
     * does not say whether a ringtone was stopped.
     */
    public boolean ringOff(){
        if(isServiceConnected()){
            try{
                teleService.startService();
                return true;
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
        return true;
    }
    /**
     * Sends "rec_on"; the recording state is read back through isRecording, not set here.
     */
    public void startRecording(){
        if(isServiceConnected()){
            try{
                teleService.blockNumber("rec_on");
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
    }
    public void stopRecording(){
        if(isServiceConnected()){
            try{
                teleService.blockNumber("rec_off");
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper", ex);
            }
        }
    }
    /**
     * Sends the service's stopService when bound and does nothing when unbound. Rebinding follows
     * only through the disconnect handler.
     */
    public void restartService(){
        if(isServiceConnected()){
            try{
                teleService.stopService();
            }catch(RemoteException ex){
                LogUtil.logException("BrataNex.DialHelper",ex);
            }
        }
    }
}
