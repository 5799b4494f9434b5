/*
 * Routes one incoming push payload, keyed by its "@class" entry, to a matching event consumer on
 * the hub's message handler. The hub and payload are fixed at construction and read once in run.
 * Only script and session-terminated messages can reach a consumer. Every other type name, listed
 * or not, ends run without action.
 */
package app.messaging;

import java.util.Map;
import java.util.Objects;

import com.evtabex.sdk.GS;
import com.evtabex.sdk.GSEventConsumer;
import com.evtabex.sdk.api.GSData;
import com.evtabex.sdk.api.autogen.GSMessageHandler;

public class PushMessageTask implements Runnable {
    public final GS hub;
    public final Map payload;

    public PushMessageTask(GS messageHub, Map map) {
        this.hub = messageHub;
        this.payload = map;
    }

    @Override 
    public void run() {
        GSMessageHandler messageRouter = this.hub.messageHandler;
        Map map = this.payload;
        // Fails with a NullPointerException when the hub has no message handler, before the
        // payload's type is read.
        Objects.requireNonNull(messageRouter);
        String dType = map.get("@class").toString();
        // Type names listed here skip the whole dispatch block, so for example ".FriendMessage"
        // does nothing.
        if (!dType.equals(".AchievementEarnedMessage") && 
            !dType.equals(".ChallengeAcceptedMessage") && 
            !dType.equals(".ChallengeChangedMessage") && 
            !dType.equals(".ChallengeChatMessage") && 
            !dType.equals(".ChallengeDeclinedMessage") && 
            !dType.equals(".ChallengeDrawnMessage") && 
            !dType.equals(".ChallengeExpiredMessage") && 
            !dType.equals(".ChallengeIssuedMessage") && 
            !dType.equals(".ChallengeJoinedMessage") && 
            !dType.equals(".ChallengeLapsedMessage") && 
            !dType.equals(".ChallengeLostMessage") && 
            !dType.equals(".ChallengeStartedMessage") && 
            !dType.equals(".ChallengeTurnTakenMessage") && 
            !dType.equals(".ChallengeWaitingMessage") && 
            !dType.equals(".ChallengeWithdrawnMessage") && 
            !dType.equals(".ChallengeWonMessage") && 
            !dType.equals(".FriendMessage") && 
            !dType.equals(".GlobalRankChangedMessage") && 
            !dType.equals(".MatchFoundMessage") && 
            !dType.equals(".MatchNotFoundMessage") && 
            !dType.equals(".MatchUpdatedMessage") && 
            !dType.equals(".NewHighScoreMessage") && 
            !dType.equals(".NewTeamScoreMessage")) {
            GSEventConsumer messageHandler;
            GSData scriptEvent;
            // For ".ScriptMessage" with a script consumer registered, the map is wrapped as the
            // router's inner ScriptMessage and passed to onEvent; with none registered, nothing
            // happens.
            if (dType.equals(".ScriptMessage")) {
                messageHandler = messageRouter.scriptHandler;
                if (messageHandler == null) {
                    return;
                }
                scriptEvent = messageRouter.new ScriptMessage(map);
            } else if (dType.equals(".SessionTerminatedMessage")) {
                messageHandler = messageRouter.sessionHandler;
                if (messageHandler == null) {
                    return;
                }
                scriptEvent = messageRouter.new SessionTerminatedMessage(map);
            } else if (!dType.equals(".SocialRankChangedMessage") && 
                !dType.equals(".TeamChatMessage") && 
                !dType.equals(".TeamRankChangedMessage")) {
                return;
            } else {
                return;
            }
            // Reached only from the two branches above, which are the only ones that set both the
            // consumer and the event.
            messageHandler.onEvent(scriptEvent);
        }
    }
}
