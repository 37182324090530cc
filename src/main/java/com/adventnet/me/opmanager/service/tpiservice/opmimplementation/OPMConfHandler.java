/*
 * Supplies OAuth client ids and secrets to the integration module. The four sdp and slack getters
 * read keys from ITOMSecurityUtil's external auth store under "opm"; a null or empty key is logged
 * at level 2 and returned as "", so these four never return null. The two MS Teams getters read
 * the credentials TPIDao holds for the Teams integration, and return "" while that integration is
 * disabled.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.service.tpiservice.conf.TPIConfHandler;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.MSTeamsTPIHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class OPMConfHandler implements TPIConfHandler
{

    @Override
    public String getSdp_oauth_client_id()
    {
        String client_id = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "sdpod1");
        if (client_id == null || client_id.equals(""))
        {
            OpManagerLogger.printLog(2, "SDPOD :: client_id is null");
            return "";
        }
        return client_id;
    }

    @Override
    public String getSdp_oauth_client_token()
    {
        // Same lookup as the client id, under the key name "sdpod2".
        String client_token = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "sdpod2");
        if (client_token == null || client_token.equals(""))
        {
            OpManagerLogger.printLog(2, "SDPOD :: client_secret is null");
            return "";

        }
        return client_token;

    }


    public String getSlack_oauth_client_id(){
        // Follows the same pattern as the sdp getters, with the key names "slack1" and "slack2".
        String client_id = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm","slack1");
        if( client_id==null || client_id.equals("")){
            OpManagerLogger.printLog(2,"SLACK :: client_id is null");
            return "";
        }
        return client_id;
    }

    public String getSlack_oauth_client_token(){
        String client_token = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm","slack2");
        if( client_token==null || client_token.equals("")){
            OpManagerLogger.printLog(2,"Slack :: client_secret is null");
            return "";

        }
        return client_token;
    }

    public String getMSTeamsClientID(){
        String clientID = "";
        if(MSTeamsTPIHandler.getInstance().isIntegrationEnabled()){
            // Walks from the Teams service's TPI settings id, to its OAuth id through
            // getOAuthIDForTPI, to the stored credential record, and takes its client id.
            clientID = TPIDao.getInstance().getOAuthCredentials(TPIDao.getInstance().getOAuthIDForTPI(MSTeamsTPIHandler.getInstance().getService().getTpiSettings().getId())).getClientID();
        }
        return clientID;
    }

    public String getMSTeamsClientSecret(){
        String clientSecret = "";
        if(MSTeamsTPIHandler.getInstance().isIntegrationEnabled()){
            // Runs the same chain of lookups again on its own, this time taking the secret.
            clientSecret = TPIDao.getInstance().getOAuthCredentials(TPIDao.getInstance().getOAuthIDForTPI(MSTeamsTPIHandler.getInstance().getService().getTpiSettings().getId())).getClientSecret();
        }
        return clientSecret;
    }
}
