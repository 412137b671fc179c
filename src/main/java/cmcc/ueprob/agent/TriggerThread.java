/*
 * Carries one usage callback, picked by an interface type, from the caller to the shared agent on
 * a thread of its own. Each constructor fills only the fields its callback needs and leaves the
 * rest null or zero. run takes a class-wide lock, so callbacks started on separate threads reach
 * the agent one at a time. It then sends pause, resume, error or event to the matching
 * TriggerThread_ method on UEProbAgent.mstatic_Agent. An exception thrown by a callback is logged
 * rather than passed on.
 */
package cmcc.ueprob.agent;

import android.content.Context;
import android.util.Log;

final class TriggerThread extends Thread
{
    public static final String log_tag = "UEProbAgent";

    private static final Object mszf_LockObject = new Object();

    /**
     * run reads these interface type codes; for any other value, run takes the lock and does
     * nothing else.
     */
    public static final int T_PAUSE = 0;
    public static final int T_RESUME = 1;
    public static final int T_ERROR = 2;
    public static final int T_EVENT = 3;

    private Context m_Context;
    private int m_InterfaceType;
    private String m_app_key;
    private String m_deliver_channel;
    private String m_event_tag;
    private String m_event_attr;
    private String m_event_label;
    private int m_event_acc;

    TriggerThread(Context context, String app_key, String event_tag, String event_attr, String event_label,
                  int event_acc, int InterfaceType) {
        m_Context = context;
        m_app_key = app_key;
        m_event_tag = event_tag;
        m_event_attr = event_attr;
        m_event_label = event_label;
        m_event_acc = event_acc;
        m_InterfaceType = InterfaceType;
    }

    /**
     * Fills the app key and channel that the T_RESUME call passes on, while the event fields stay
     * null.
     */
    TriggerThread(Context context, String app_key, String deliver_channel, int InterfaceType) {
        m_Context = context;
        m_InterfaceType = InterfaceType;
        m_app_key = app_key;
        m_deliver_channel = deliver_channel;
    }

    TriggerThread(Context context, String app_key, int InterfaceType) {
        m_Context = context;
        m_InterfaceType = InterfaceType;
        m_app_key = app_key;
    }

    /**
     * Carries only a context, which is all the T_PAUSE handler uses.
     */
    TriggerThread(Context context, int InterfaceType) {
        m_Context = context;
        m_InterfaceType = InterfaceType;
    }

    public void run(){
        try
        {
            synchronized (mszf_LockObject){
                if (m_InterfaceType == T_PAUSE) {
                    try {
                        // Only the pause path checks for a null context; the other types pass the
                        // context to the agent as it is.
                        if (m_Context == null){
                            Log.e(log_tag, "unexpected null context");
                        } else {
                            UEProbAgent.mstatic_Agent.TriggerThread_OnPauseAction(m_Context);
                        }
                    } catch (Exception e) {
                        Log.e(log_tag, "Exception occurred in UEProbAgent.onRause()");
                    }
                } else if (m_InterfaceType == T_RESUME) {
                    UEProbAgent.mstatic_Agent.TriggerThread_OnResumeAction(m_Context, m_app_key, m_deliver_channel);
                } else if (m_InterfaceType == T_ERROR) {
                    UEProbAgent.mstatic_Agent.TriggerThread_OnErrorAction(m_Context, m_app_key);
                } else if (m_InterfaceType == T_EVENT) {
                    UEProbAgent.mstatic_Agent.TriggerThread_OnEventAction(m_Context, m_app_key, m_event_tag, m_event_attr, m_event_label, m_event_acc);
                }
            }
        } catch (Exception e) {
            Log.e(log_tag, "Exception occurred when recording usage.");
        }
    }
}
