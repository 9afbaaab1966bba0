/*
 * Each call names the connection it acts for and answers with a DMSResult; any data it returns
 * goes into an object the caller passes in, such as a Vector, MessageInfo, UserInfo or Version.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.MessageID;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.Recipient;
import com.dratetro.dms.utils.UserInfo;
import com.dratetro.dms.utils.Version;
import java.util.Vector;

/**
 * Messages, users and the broker version.
 * Broker implements it on the server, BrokerProxy on the client.
 */
public interface BrokerApi {

	DMSResult SubmitMessage(ConnectionID connectionID, Recipient to, MessageInfo message);

	/**
	 * The reply names its original by MessageID, so the caller must hold an ID that one of the
	 * message list calls has returned.
	 */
	DMSResult SubmitReply(ConnectionID connectionID, MessageID originalMessageID, MessageInfo replyMessage);

	/**
	 * Takes a MessageInfo searchMask where ListMyMessages takes none; both write their answer into
	 * IDList.
	 */
	DMSResult ListMessages(ConnectionID connectionID, MessageInfo searchMask, Vector<MessageID> IDList);

	DMSResult ListMyMessages(ConnectionID connectionID, Vector<MessageID> IDList);

	/**
	 * AcceptMessage and GetMessageInfo share one shape: a MessageID in and a MessageInfo to fill.
	 */
	DMSResult AcceptMessage(ConnectionID connectionID, MessageID messageID, MessageInfo message);

	DMSResult GetMessageInfo(ConnectionID connectionID, MessageID messageID, MessageInfo result);

	DMSResult DeleteMessage(ConnectionID connectionID, MessageID messageID);

	/**
	 * ListUsers and ListConnectedUsers give names as Strings, while ListUsersInfo gives whole
	 * UserInfo objects.
	 */
	DMSResult ListUsers(ConnectionID id, Vector<String> users);

	DMSResult ListUsersInfo(ConnectionID id, Vector<UserInfo> userInfos);

	DMSResult ListConnectedUsers(ConnectionID id, Vector<String> users);

	DMSResult GetUserInfo(ConnectionID id, String username, UserInfo userInfo);

	DMSResult SetUserInfo(ConnectionID id, String username, UserInfo user);

	DMSResult AddUser(ConnectionID id, String username, Password password, UserInfo user);

	DMSResult DeleteUser(ConnectionID id, String username);

	/**
	 * Takes the user name as well as the connection, like AddUser and DeleteUser.
	 */
	DMSResult ChangePassword(ConnectionID id, String username, Password password);

	DMSResult GetVersion(ConnectionID connectionID, Version version);
}
