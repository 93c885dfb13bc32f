/*
 * Pairs two players over XMPP and then carries their game traffic. A worker thread logs in, joins
 * a lobby multi-user chat room and picks a random acceptable occupant. The two sides then trade
 * CONTROL messages in a private chat (QUERY, AVAILABLE, PROPOSE, ACCEPT, CONFIRM, with BUSY and
 * REJECT as exits) until both sit in a newly named game room. The polling loop in runNegotiation
 * and the Smack listener callbacks share the state, chosenParticipant, negotiatedKey and the room
 * and chat handles, and setState is the only writer of state. The user steps proposeGame,
 * acceptGame and confirmGame act only in their matching WAITING_FOR_USER_* state.
 */
package com.melmerel.lobby;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import com.melmerel.lobby.LobbyMessage.MessageType;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jxmpp.util.XmppStringUtils;

public class GameNegotiator {
	private static final Logger log = Logger.getLogger(GameNegotiator.class.getSimpleName());

	/**
	 * WAITING_FOR_X means waiting for the partner's X control message, while WAITING_FOR_USER_X
	 * means that message has arrived and the local user must call the matching proposeGame,
	 * acceptGame or confirmGame.
	 */
	public enum NegotiationState {
		DISCONNECTED,
		CONNECTING, 
		CONNECTED, 
		WAITING_FOR_OPPONENT,
		WAITING_FOR_AVAILABLE, 
		WAITING_FOR_PROPOSE,
		WAITING_FOR_USER_PROPOSE,
		WAITING_FOR_ACCEPT,
		WAITING_FOR_USER_ACCEPT,
		WAITING_FOR_CONFIRM,
		WAITING_FOR_USER_CONFIRM,
		WAITING_FOR_START,
		PLAYING
	}

	/**
	 * Each name is sent as the body text of a CONTROL LobbyMessage, and the receiver matches it
	 * with startsWith. QUERY carries the negotiated key and CONFIRM carries the game room name as
	 * a second space-separated token.
	 */
	public enum ControlCommand {
		QUERY,
		AVAILABLE,
		BUSY,
		PROPOSE,
		ACCEPT,
		CONFIRM,
		REJECT
	}

	private XMPPTCPConnection connection;
	private MultiUserChat lobbyRoom;
	private MultiUserChat gameRoom;
	private Chat partnerChat;
	
	private String roomName;
	/**
	 * The game room suffix is drawn from minRoomSuffix up to but not including minRoomSuffix +
	 * roomSuffixRange, so the defaults give 1000 to 1999.
	 */
	private int minRoomSuffix = 1000;
	private int roomSuffixRange = 1000;

	private Participant chosenParticipant;
	private String negotiatedKey;
	private NegotiationState state;
	/**
	 * Stamped on every control send and on every valid partner message; the loop resets a
	 * negotiation once 20 s pass without one.
	 */
	private long lastMessageTime;
	/**
	 * Start of the current lobby wait; it drives the 6 s delay before a partner is picked and the
	 * minute count in KEEP_ALIVE.
	 */
	private long negotiationStart;
	private long keepAliveTime;
	private Participant localPlayer;
	/**
	 * The loop exits once the running thread is no longer this one, so a new connectAsync or
	 * disconnectAsync makes an older loop disconnect and stop.
	 */
	private volatile Thread worker;
	/**
	 * Excluded by pickPartner. REJECT, timeouts and join failures add to it, and nothing in this
	 * class removes entries.
	 */
	private List<Participant> rejectedPlayers = new ArrayList<>();
	private GameListener listener;
	private String host;
	private int port;
	private String serviceName;
	private String conferenceDomain;

	public GameNegotiator(GameListener listener,	String host, int port, String serviceName, String conferenceDomain) {
		this.listener = listener;
		this.host = host;
		this.port = port;
		this.serviceName = serviceName;
		this.conferenceDomain = conferenceDomain;
		// state starts as null, so this call passes the change check and the listener hears
		// DISCONNECTED at construction.
		setState(NegotiationState.DISCONNECTED);
	}

	//Choose random opponent that we accept
	private String pickPartner(Participant player) {
		// Returns the full occupant address of a random acceptable lobby member, or null when none
		// qualifies. The log line tags each occupant with why it was skipped or taken: ?
		// unparsable, = same id as us, - lower rank, ! rejected before, % no resolved key, # not
		// accepted, * candidate.
		List<String> choice = new ArrayList<String>();
		StringBuffer sb = new StringBuffer(player + ": Occupant list: [ ");
		for (String occupant : lobbyRoom.getOccupants()) {
			String nickname = XmppStringUtils.parseResource(occupant);
			Participant candidate = Participant.parse(nickname);
			if (candidate == null) {
				sb.append('?');
			} else if (candidate.getId() == player.getId()) {
				sb.append('=');
			} else if (candidate.compareRank(player) < 0) {
				sb.append('-');
			} else if (rejectedPlayers.contains(candidate)) {
				sb.append('!');
			} else if (player.resolve(candidate)==null) {
				sb.append('%');
			} else if (player.accepts(candidate)) {
				sb.append('*');
				choice.add(occupant);
			} else {
				sb.append('#');
			}
			sb.append(nickname);
			sb.append(' ');
		}
		sb.append(']');
		log.info(sb.toString());
		if (choice.size() > 0) {
			// choose random opponent
			String partner = choice.get((int) (Math.random() * choice.size()));
			log.info("Chose partner: " + partner);
			return partner;
		} else
			return null;
	}

	private XMPPTCPConnection createConnection(String username, String password) {
		// Security mode required makes the connection demand TLS; this only builds it, and connect
		// and login follow in runNegotiation.
		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
		builder.setHost(host)
		.setPort(port)		
		.setUsernameAndPassword(username, password)
		.setServiceName(serviceName)
		.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPTCPConnectionConfiguration configuration = builder.build();
		return new XMPPTCPConnection(configuration);
	}

	public void setMinRoomSuffix(int minRoomSuffix) {
		this.minRoomSuffix = minRoomSuffix;
	}
	
	/**
	 * Logs every call but notifies the listener only on a real change, so setting the same state
	 * twice is silent.
	 */
	private void setState(NegotiationState s) {
		log.info("State = " + s);
		if (state != s) {
			state = s;
			listener.onStateChanged(s);
		}
	}

	private void resetNegotiation(String reason) {
		log.info("reset negotiation to initial state: "	+ reason);
		// A non-null reason is announced in the lobby as "RESET <reason>"; null resets quietly.
		if (reason != null) {
			sendLobbyMessage("RESET " + reason);
		}
		chosenParticipant = null;
		negotiatedKey = null;

		if (gameRoom != null) {
			try { 
				gameRoom.leave(); } 
			catch (NotConnectedException e) { }
		}
		gameRoom = null;

		if (partnerChat != null) {
			partnerChat.close();
			partnerChat = null;
		}
		// Restarting the timer also restarts the 6 s wait before the loop picks a new partner.
		resetNegotiationTimer();
		// While still in the lobby the loop resumes searching. After the lobby was left, CONNECTED
		// makes the loop rejoin it. A DISCONNECTED session stays disconnected.
		if (state != NegotiationState.DISCONNECTED) {
			setState(lobbyRoom.isJoined() ? NegotiationState.WAITING_FOR_OPPONENT
					: NegotiationState.CONNECTED);
		}
	}

	private void sendControl(String msg) throws XMPPException {
		log.info(localPlayer + ": sending control message: " + msg);
		// Stamped even when nothing is sent, which postpones the 20 s timeout.
		lastMessageTime = System.currentTimeMillis();
		// WAITING_FOR_OPPONENT is allowed because the QUERY goes out before the state moves to
		// WAITING_FOR_AVAILABLE.
		boolean connected = (state == NegotiationState.WAITING_FOR_OPPONENT || isNegotiating());
		if (!connected) {
			log.warning(localPlayer + ": unable to send control message, not connected");
		} else {
			LobbyMessage message = new LobbyMessage(MessageType.CONTROL, msg);
			try {
				partnerChat.sendMessage(message.toString());
			} catch (NotConnectedException e) {
			}
		}
	}

	private void sendLobbyMessage(String message) {
		// Lobby messages are plain text, not LobbyMessage-wrapped, and a send failure is only
		// logged.
		if (lobbyRoom != null && message != null) {
			try {
				lobbyRoom.sendMessage(message);
			} catch (NotConnectedException e) {
				log.warning("failed to send lobby message: " + message);
			}
		}
	}

	public void disconnectAsync() {
		// Replacing worker also tells a running negotiation loop to stop at its next check.
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				disconnect();
			}
		});
		worker.start();
	}

	/**
	 * Send message to other party in current game. Applies to "normal" message, not related to lobby control.
	 * 
	 * @param message (payload)
	 */

	public void sendGameMessage(String message) throws ProtocolException  {
		// The partner's GameRoomMessageListener hands GAME bodies to its listener's onMessage.
		if (isInGame()) {
			LobbyMessage msg = new LobbyMessage(MessageType.GAME, message);
			try {
				gameRoom.sendMessage(msg.toString());
			} catch (NotConnectedException e) {
				throw new ProtocolException(e);
			}
		} else {
			throw new ProtocolException(localPlayer + ": unable to send game message, not in game");
		}
	}

	public void connectAsync(final String username, final String password, final Participant player,
			final String room, final int participants) {

		// The loop runs on its own thread, and results come back only through the GameListener
		// callbacks.
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				runNegotiation(username, password, player, room,
						participants);
			}
		});
		worker.start();
	}

	public void rejectChat(Chat chat) {
		// A BUSY reply makes a PartnerChatListener on the other side reset its negotiation.
		LobbyMessage tmp = new LobbyMessage(MessageType.CONTROL, ControlCommand.BUSY.name());
		try {
			chat.sendMessage(tmp.toString());
		} catch (NotConnectedException e) {
			log.warning("XMPPException " + e.getMessage());
		}
	}

	public void disconnect() {
		if (connection != null && connection.isConnected()) {
			// Sends REJECT first so the partner resets instead of waiting out the 20 s timeout;
			// rejectPartner acts only while negotiating.
			if (chosenParticipant != null && lobbyRoom != null && lobbyRoom.isJoined()) {
				//Notify the other player
				rejectPartner();
			}
			if (lobbyRoom != null) 
				try {
					lobbyRoom.leave();
				} catch (NotConnectedException e) {
				}
			if (gameRoom != null) 
				try {
					gameRoom.leave();
				} catch (NotConnectedException e) {
				}
			log.info(connection.getUser() + ": disconnect");
			connection.disconnect();
		}
		// Set even when there was no live connection; the loop sees DISCONNECTED and returns.
		setState(NegotiationState.DISCONNECTED);
	}

	/**
	 * Drives the private-chat half of the handshake for both the side that sent QUERY and the side
	 * that received it.
	 */
	public class PartnerChatListener implements ChatMessageListener {
		@Override
		public void processMessage(Chat chat, Message message) {
			if (message.getType() == Message.Type.error) {
				log.warning(localPlayer + ": got error message "
						+ message.getError());
				return;
			}

			LobbyMessage msg = LobbyMessage.parse(message.getBody());
			if (msg.getType() != MessageType.CONTROL) {
				log.warning(localPlayer + ": got unexpected " + message.getType() + " message "	+ msg);
				return;
			}

			// Verify that the right partner is talking
			Participant sender = Participant.parse(XmppStringUtils.parseResource(message.getFrom()));
			// Anyone other than the chosen partner gets a BUSY reply through a new chat, and the
			// current negotiation is left untouched.
			if (!chosenParticipant.equals(sender)) {
				log.info(localPlayer + ": got " + message.getType()
						+ " message from wrong participant " + sender.serialize() + " - send BUSY message");
				// Send BUSY message back directly
				Chat tmp = ChatManager.getInstanceFor(connection).createChat(message.getFrom(), null);
				rejectChat(tmp);
				return;
			}

			// Only messages from the chosen partner refresh the 20 s timeout.
			lastMessageTime = System.currentTimeMillis();
			log.info(localPlayer + ": got " + message.getType() + " message from "
					+ message.getFrom() + ": " + msg);

			if (msg.getType() == MessageType.CONTROL) {
				if (msg.getBody().startsWith(ControlCommand.QUERY.name())) {
					// Extract negotiated key from query message
					String[] tokens = msg.getBody().split(" ");
					if (tokens.length > 1) {
						negotiatedKey = tokens[1];
					} else {
						// Fallback when the query carries no key
						negotiatedKey = chosenParticipant.resolve(localPlayer);
					}
					// Entering a negotiating state stops the loop from picking other partners and
					// lets incoming chats be rejected as busy.
					setState(NegotiationState.WAITING_FOR_PROPOSE);
					try {
						sendControl(ControlCommand.AVAILABLE.name());
					} catch (XMPPException e) {
					}

				} else if (msg.getBody().startsWith(ControlCommand.BUSY.name())) {
					resetNegotiation("busy " + chosenParticipant);

				} else if (msg.getBody().startsWith(ControlCommand.REJECT.name())) {
					rejectedPlayers.add(chosenParticipant);
					// onStateRejected fires only once the handshake has reached a stage the user
					// has seen. The true flag marks a rejection by the partner, against false for
					// a local timeout.
					if (state != NegotiationState.WAITING_FOR_AVAILABLE
							&& state != NegotiationState.WAITING_FOR_PROPOSE) {
						listener.onStateRejected(state, true);
					}
					resetNegotiation("rejected " + chosenParticipant);

				} else if (msg.getBody().startsWith(ControlCommand.AVAILABLE.name())) {
					// Initiator side: the partner is free, so the local user is asked to propose.
					setState(NegotiationState.WAITING_FOR_USER_PROPOSE);

				} else if (msg.getBody().startsWith(ControlCommand.PROPOSE.name())) {
					setState(NegotiationState.WAITING_FOR_USER_ACCEPT);

				} else if (msg.getBody().startsWith(ControlCommand.ACCEPT.name())) {
					setState(NegotiationState.WAITING_FOR_USER_CONFIRM);

				} else if (msg.getBody().startsWith(ControlCommand.CONFIRM.name())) {
					// The body is "CONFIRM <room>", where the partner's confirmGame has already
					// created and joined the room.
					String room = msg.getBody().split(" ")[1];
					log.info("joining game room " + room);

					gameRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(room + "@" + conferenceDomain);
					gameRoom.addParticipantListener(new PresenceLogger());
					gameRoom.addParticipantStatusListener(new OccupantStatusListener());
					gameRoom.addMessageListener(new GameRoomMessageListener());
					try {
						String serialized = localPlayer.serialize();
						gameRoom.join(serialized);
					} catch (Exception e) {
						log.warning("XMPPException " + e.getMessage() + " - reset state");
						// A join exception blacklists the partner and announces a RESET in the
						// lobby.
						rejectedPlayers.add(chosenParticipant);
						resetNegotiation("xmpp " + e.getMessage());
						return;
					}
					if (!(gameRoom.isJoined())) {
						log.warning("Error failed to join room " + room + " - reset state");
						// A silent join failure skips the RESET announcement and only returns to
						// lobby search.
						resetNegotiationTimer();
						setState(NegotiationState.WAITING_FOR_OPPONENT);
						return;
					}

					// inform the lobby that game is starting
					sendLobbyMessage("GAME " + room + " " + chosenParticipant.serialize() + " " + negotiatedKey);
					// leave the lobby room in any case, we need to allow
					// others to find partners
					try {
						log.info("leaving lobby");
						lobbyRoom.leave();
					} catch (NotConnectedException e1) {
					}
					// The loop moves to PLAYING once getGamePlayers finds both players in the game
					// room.
					setState(NegotiationState.WAITING_FOR_START);

				} else {
					log.warning(localPlayer + ": got unknown message [" + msg.getBody() + "]");
				}
			}
		}
	}

	/**
	 * Listens to chat created (means someone is trying to communicate privately)
	 */
	public class ChatCreationListener implements ChatManagerListener {
		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			if (!createdLocally) {
				// Reject chats from non-partners
				if (state == NegotiationState.WAITING_FOR_OPPONENT) {
					Participant partner = Participant.parse(XmppStringUtils.parseResource(chat.getParticipant()));
					if (localPlayer.accepts(partner)) {
						chosenParticipant = partner;
						// Accept from the partner
						log.info(localPlayer + ": Accepted chat from "
								+ chat.getParticipant());
						partnerChat = chat;
						partnerChat.addMessageListener(new PartnerChatListener());
						return;
					} else {
						log.info(localPlayer + ": ParticipantFilter rejected chat from "
								+ chat.getParticipant());
					}
				} else {
					log.info(localPlayer + ": Busy, rejected chat from "
							+ chat.getParticipant());
				}
				rejectChat(chat);
			}
		}
	}

	/**
	 * Messages arriving before PLAYING are dropped. Afterwards GAME bodies go to onMessage and
	 * CHAT bodies to onChat, our own echoes are skipped, and other senders are logged as ignored.
	 */
	public class GameRoomMessageListener implements MessageListener {
		@Override
		public void processMessage(Message message) {
			if (state == NegotiationState.PLAYING) {
				Participant sender = Participant.parse(XmppStringUtils.parseResource(message.getFrom()));
				if (sender == null) {
					// unknown sender, logged below as ignored
				} else if (sender.equals(chosenParticipant)) {
					log.info(localPlayer + ": got message " + message.getType() + " from "
							+ message.getFrom() + ": " + message.getBody());
					LobbyMessage mymsg = LobbyMessage.parse(message.getBody());
					if (mymsg.getType() == MessageType.GAME) {
						listener.onMessage(mymsg.getBody());
					} else if (mymsg.getType() == MessageType.CHAT) {
						listener.onChat(mymsg.getBody());
					}
					return;
				} else if (sender.equals(localPlayer)) {
					// own message
					return;
				}
				log.info(localPlayer + ": ignored message " + message.getType() + " from "
						+ message.getFrom() + ": " + message.getBody());
			}
		}
	}

	/**
	 * Only left has an effect: when the chosen partner leaves the game room, the listener's
	 * onClosed is called.
	 */
	public class OccupantStatusListener implements ParticipantStatusListener {
		@Override
		public void adminGranted(String arg0) {
		}

		@Override
		public void adminRevoked(String arg0) {
		}

		@Override
		public void banned(String arg0, String arg1, String arg2) {
		}

		@Override
		public void joined(String participant) {
			log.info("status change: " + participant + " joined");
		}

		@Override
		public void kicked(String arg0, String arg1, String arg2) {
		}

		@Override
		public void left(String participant) {
			Participant sender = Participant.parse(participant);
			if (sender != null && sender.equals(chosenParticipant)) {
				log.info(localPlayer + ": got status left from : " + participant);
				listener.onClosed();
			} else {
				log.info(localPlayer + ": ignored status left from " + participant);
			}
		}

		@Override
		public void membershipGranted(String arg0) {
		}

		@Override
		public void membershipRevoked(String arg0) {
		}

		@Override
		public void moderatorGranted(String arg0) {
		}

		@Override
		public void moderatorRevoked(String arg0) {
		}

		@Override
		public void nicknameChanged(String arg0, String arg1) {
		}

		@Override
		public void ownershipGranted(String arg0) {
		}

		@Override
		public void ownershipRevoked(String arg0) {
		}

		@Override
		public void voiceGranted(String arg0) {
		}

		@Override
		public void voiceRevoked(String arg0) {
		}
	}

	/**
	 * Logs game room presence only.
	 */
	public class PresenceLogger implements PresenceListener {
		@Override
		public void processPresence(Presence presence) {
			log.info(localPlayer + ": got presence " + presence.getType() + " from "
					+ presence.getFrom());
		}
	}

	private void resetNegotiationTimer() {
		// The keep-alive timer restarts too, so the first KEEP_ALIVE comes a minute after each
		// reset.
		negotiationStart = System.currentTimeMillis();
		resetKeepAliveTimer();
	}
	
	private void resetKeepAliveTimer() {
		keepAliveTime = System.currentTimeMillis();
	}

	private boolean isNegotiating() {
		// True for every state from WAITING_FOR_AVAILABLE through WAITING_FOR_START. It is false
		// for DISCONNECTED, CONNECTING, CONNECTED, WAITING_FOR_OPPONENT and PLAYING.
		return (state == NegotiationState.WAITING_FOR_AVAILABLE
				|| state == NegotiationState.WAITING_FOR_PROPOSE
				|| state == NegotiationState.WAITING_FOR_USER_PROPOSE
				|| state == NegotiationState.WAITING_FOR_ACCEPT
				|| state == NegotiationState.WAITING_FOR_USER_ACCEPT
				|| state == NegotiationState.WAITING_FOR_CONFIRM
				|| state == NegotiationState.WAITING_FOR_USER_CONFIRM || state == NegotiationState.WAITING_FOR_START);
	}

	private Participant[] getGamePlayers() {
		// Counts only the local player and the chosen partner among game room occupants, sorted in
		// Participant's natural order, and gives an empty array when there is no game room.
		List<Participant> playersInGame = new ArrayList<Participant>();
		if (gameRoom != null) {
			for (String occupant : gameRoom.getOccupants()) {
				Participant p = Participant.parse(XmppStringUtils.parseResource(occupant));
				if (p != null && (p.equals(localPlayer) || p.equals(chosenParticipant))) {
					playersInGame.add(p);
				}
			}
			Collections.sort(playersInGame);
		}
		return playersInGame.toArray(new Participant[playersInGame.size()]);
	}

	public void setRoomSuffixRange(int range) {
		roomSuffixRange = range;		
	}

	public void runNegotiation(final String username, final String password, final Participant localPlayer,	final String room, final int participants) {
		// The main loop of one worker. Each pass joins the lobby when CONNECTED, searches while
		// WAITING_FOR_OPPONENT, checks timeout or start while negotiating, then sleeps 1 s and
		// tests the exit conditions.
		this.localPlayer = localPlayer;
		roomName = room;
		try {
			// Drops any earlier connection before a fresh one is built.
			disconnect();
			setState(NegotiationState.CONNECTING);
			log.info(localPlayer + ": connect");
			connection = createConnection(username, password);
			connection.connect();
			try {
				connection.login(username, password,	localPlayer.serialize());
				log.info(localPlayer + "[" + username + "] : login User=" + connection.getUser());
				setState(NegotiationState.CONNECTED);

				ChatManager cm = ChatManager.getInstanceFor(connection);
				cm.addChatListener(new ChatCreationListener());
				// Starts at -1 so the first empty occupant count alone does not end the session.
				int lastSeenOccupants = -1;
				// Repeat until terminate on success or error
				while (true) {
					if (state == NegotiationState.CONNECTED) {
						log.info(localPlayer + ": join room " + room);
						lobbyRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(room + "@" + conferenceDomain);
						lobbyRoom.join(localPlayer.serialize()); 
						if (!lobbyRoom.isJoined()) {
							// fast fail on entering room
							disconnect();
							listener.onError(new Exception("failed to join room " + room));
							return;
						}
						resetNegotiationTimer();
						setState(NegotiationState.WAITING_FOR_OPPONENT);
					}
					if (state == NegotiationState.WAITING_FOR_OPPONENT) {
						int occupants = lobbyRoom.getOccupantsCount();
						log.info(localPlayer + ": waiting for an opponent: lobby_occupants="+ occupants);
						long elapsed = System.currentTimeMillis() - negotiationStart;
						// Elapsed time is in whole minutes: 150000 ms with 5 occupants sends
						// "KEEP_ALIVE 2 5".
						if (System.currentTimeMillis()-keepAliveTime>60000) {
							sendLobbyMessage("KEEP_ALIVE "+(elapsed/60000)+" "+occupants);
							resetKeepAliveTimer();
						}
						// Two empty occupant lists in a row are treated as an error
						if (lastSeenOccupants == 0 && occupants == 0) {
							disconnect();
							listener.onError(new Exception("Unexpected occupants count, please wait a short time before re-connect"));
							return;
						}
						String partner = null;
						// Polls land roughly 5 s apart (4 s plus 1 s sleep), so the first pick
						// comes on about the third poll, some 10 s after joining.
						if (elapsed > 6000) {
							// after a short wait, choose random opponent
							partner = pickPartner(localPlayer);
							if (partner != null) {
								chosenParticipant = Participant.parse(XmppStringUtils.parseResource(partner));
								// announce the choice in the lobby
								sendLobbyMessage("CHOSEN " + chosenParticipant);
							} else {
								chosenParticipant = null;
							}
						}
						if (partner != null) {
							// The initiator derives the key and sends it in the QUERY, so the
							// responder uses the same value.
							negotiatedKey = localPlayer.resolve(chosenParticipant);
							log.info(localPlayer + ": create lobby chat with "+ partner+ " ["+ negotiatedKey + "]");
							
							// partner is the full lobby occupant address, so the private chat goes
							// through the lobby room to that nickname.
							partnerChat = ChatManager.getInstanceFor(connection).createChat(partner,	new PartnerChatListener());
							sendControl(ControlCommand.QUERY.name() + " " + negotiatedKey);
							setState(NegotiationState.WAITING_FOR_AVAILABLE);
						}
						Thread.sleep(4000);
						lastSeenOccupants = occupants;
					}
					if (isNegotiating()) {
						// Time since the last control message sent or received.
						long elapsed = System.currentTimeMillis()	- lastMessageTime;
						Participant[] players = getGamePlayers();

						log.info(localPlayer + ": waiting for start: players=" + players.length + ", time="	+ elapsed);
						// After 20 s of silence the partner is blacklisted and the reset is
						// announced as "TIMEOUT <partner>". The false flag marks a local timeout.
						if (elapsed > 20000) {
							log.warning(localPlayer + ": unable to complete negotiation with "
									+ chosenParticipant + " - will restart");
							if (chosenParticipant != null) {
									rejectedPlayers.add(chosenParticipant);
							}
							if (state != NegotiationState.WAITING_FOR_AVAILABLE	&& state != NegotiationState.WAITING_FOR_PROPOSE) {
								listener.onStateRejected(state, false);
							}
							resetNegotiation("TIMEOUT "	+ chosenParticipant);

						} else if (players.length == participants &&	negotiatedKey != null) {
							//Everyone is in, start game...
							setState(NegotiationState.PLAYING);
							listener.onParticipants(players, negotiatedKey);
							return;
						}
					}
					Thread.sleep(1000);
					// A dropped connection ends the loop through disconnect, without an onError
					// call.
					if (!(connection.isConnected())) {
						log.warning("We have been unexpectedly disconnected");
						disconnect();
						return;
					}
					if (state == NegotiationState.DISCONNECTED) {
						return;
					}
					if (Thread.currentThread() != worker) {
						disconnect();
						return;
					}
				}
			} catch (InterruptedException e) {
				disconnect();
				listener.onError(e);
			}
		} catch (IOException | SmackException | XMPPException	e) {
			disconnect();
			listener.onError(e);
		}
	}

	public Participant getChosenParticipant() {
		return chosenParticipant;
	}

	public boolean isInGame() {
		return state == NegotiationState.PLAYING
				&& gameRoom.isJoined() && connection.isConnected();

	}
	
	/**
	 * Acts only in WAITING_FOR_USER_PROPOSE and does nothing in other states. A missing partner
	 * triggers a reset with a lobby RESET message.
	 */
	public void proposeGame() {
		if (chosenParticipant == null) {
			resetNegotiation("missing chosenParticipant");
			return;
		}
		if (state == NegotiationState.WAITING_FOR_USER_PROPOSE) {
			try {
				sendControl(ControlCommand.PROPOSE.name());
				setState(NegotiationState.WAITING_FOR_ACCEPT);
			} catch (XMPPException exc) {
				String msg = exc.getMessage();
				log.warning("XMPPException " + msg + " - reset state");
				if (chosenParticipant != null) {
					// A failed send blacklists the partner so the next search skips them.
					rejectedPlayers.add(chosenParticipant);
				}
				resetNegotiation("xmpp " + msg);
			}
		}
	}
	
	public void acceptGame() {
		if (chosenParticipant == null) {
			resetNegotiation("missing chosenParticipant");
			return;
		}
		// Sends ACCEPT in reply to the partner's PROPOSE. The partner then waits for its user to
		// confirm while we wait for CONFIRM.
		if (state == NegotiationState.WAITING_FOR_USER_ACCEPT) {
			try {
				sendControl(ControlCommand.ACCEPT.name());
				setState(NegotiationState.WAITING_FOR_CONFIRM);
			} catch (XMPPException e) {
				log.warning("XMPPException " + e.getMessage() + " - reset state");
				if (chosenParticipant != null) {
					rejectedPlayers.add(chosenParticipant);
				}
				resetNegotiation("xmpp " + e.getMessage());
			}
		}
	}
	
	public void confirmGame() {
		if (chosenParticipant == null) {
			resetNegotiation("missing chosenParticipant");
			return;
		}
		// The confirming side creates the room, joins it first and only then sends CONFIRM, so the
		// partner joins a room that already exists.
		if (state == NegotiationState.WAITING_FOR_USER_CONFIRM) {
			// Pick new game room, with random numeric suffix, then confirm to other player
			String room = Hashing.beforeDash(roomName) + String.valueOf(minRoomSuffix + (int) (Math.random() * roomSuffixRange));
			log.info("joining game room " + room);

			gameRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(room + "@" + conferenceDomain);

			int occupants = gameRoom.getOccupantsCount();
			// An occupied room aborts with the state unchanged, so the user can call confirmGame
			// again for a new random name.
			if (occupants > 0) {
				log.warning("not joining room " + room + ", already has " + occupants + " occupants");
				gameRoom = null;
				return;
			}
			gameRoom.addParticipantListener(new PresenceLogger());
			gameRoom.addParticipantStatusListener(new OccupantStatusListener());
			gameRoom.addMessageListener(new GameRoomMessageListener());
			try {
				String serialized = localPlayer.serialize();
				gameRoom.join(serialized);
			} catch (Exception e) {
				log.warning("XMPPException " + e.getMessage() + " - reset state");
				resetNegotiation("xmpp " + e.getMessage());
				return;
			}
			if (!(gameRoom.isJoined())) {
				log.warning("Error failed to join room " + room + " - reset state");
				resetNegotiation("failed to join game room");
				return;
			}

			// partner will join after we confirm that we are ready
			try {
				sendControl(ControlCommand.CONFIRM.name() + " " + room);
			} catch (XMPPException e) {
				log.warning("XMPPException " + e.getMessage() + " - reset state");
				resetNegotiation("xmpp " + e.getMessage());
				return;
			}

			// inform the lobby that game is starting
			sendLobbyMessage("GAME " + room + " " + chosenParticipant.serialize() + " " + negotiatedKey);
			// leave the lobby room in any case, we need to allow others to find partners
			try {
				log.info("leaving lobby");
				lobbyRoom.leave();
			} catch (NotConnectedException e1) {
			}
			// Same end state as the responder's CONFIRM handling; the loop starts play once both
			// players are in the room.
			setState(NegotiationState.WAITING_FOR_START);
		}
	}

	public void rejectPartner() {
		// Only while negotiating. It blacklists the partner, sends REJECT so the partner resets
		// too, then resets locally with a lobby "RESET reject".
		if (isNegotiating()) {
			rejectedPlayers.add(chosenParticipant);
			try {
				sendControl(ControlCommand.REJECT.name());
			} catch (XMPPException e) {
				log.warning("XMPPException " + e.getMessage());
			}
			resetNegotiation("reject");
		}
	}
}
