/*
 * Hands one JSON packet to the shared agent on another thread, where the agent checks it for
 * commands and writes it to the file cache; any exception is only logged.
 */
package cmcc.ueprob.agent;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

final class AgentThreadRunnable implements Runnable
{
    public static final String log_tag = "UEProbAgent";

    private static final Object m_Object = new Object();

    private Context m_Context;
    private JSONObject m_JSON;

    private UEProbAgent m_UEProbAgent = UEProbAgent.mstatic_Agent;

    public AgentThreadRunnable(UEProbAgent ref, Context context, JSONObject packet){
        m_Context = context;
        m_JSON = packet;
    }

    public void run(){
        try
        {
            // The lock is static, so every instance runs its cache write one at a time with the
            // others.
            synchronized (m_Object){
                m_UEProbAgent.UEProbAgentThread_CheckCommandAndWriteFileCache(m_Context, m_JSON);
            }
        } catch (Exception e) {
            Log.e(log_tag, "Exception occurred when sending message.");
        }
    }
}
