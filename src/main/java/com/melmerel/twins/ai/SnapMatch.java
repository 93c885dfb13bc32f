/*
 * Runs one side of a multi-round tile-matching match as a phase state machine that advances on
 * each update call; all sides stay in step through tab-separated text messages over a Connection.
 * Player 0 deals each round in startRound and sends the board as an INIT message, and other sides
 * rebuild that board in parseGrids. During PLAY, play items open one at a time, picks queued by
 * selectItem are handled one per tick, and for each shown icon the lowest positive reaction time
 * wins every player's tile. Scores are summed at reveal, and the next round starts once every
 * player is ready.
 */
package com.melmerel.twins.ai;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class SnapMatch {
    private static final Logger LOG = Logger.getLogger(SnapMatch.class.getName());

    public enum Phase { INIT, PREPARE, SHOW, PLAY, AWAIT_COMMIT, AWAIT_REVEAL, REVEAL, AWAIT_READY }
    // constant names are sent and parsed as message tokens
    public enum MessageType {INIT, SELECT, READY, PASS, QUIT, VOID, GAMEOVER, H};


    /**
     * Score for each shown tile in the current round, indexed [player id][shown index]. It is
     * rebuilt for each new board and summed into roundScores by revealRound.
     */
    private int[][] scores;
    /**
     * Index into playItems of the item opened last. It is -1 for a new board, so the first search
     * starts at entry 0.
     */
    private int lastShownIndex;
    /**
     * Symbols of the shown tiles joined with "/", for example "A/B" when two tiles are shown.
     */
    private String gridSignature;

    /**
     * Indexed by round: round 2 shows 2 tiles among 15 play items. The array length, 5, is the
     * number of rounds.
     */
    private final int[] SHOW_COUNTS = { 1, 2, 2, 3, 3 };
    private final int[] PLAY_COUNTS = { 10, 10, 15, 15, 15 };

    /**
     * Columns for the shown row when 1, 2 or 3 tiles are shown, spaced across columns 0 to 4.
     */
    private final int[] SHOW_POS_1 = {2};
    private final int[] SHOW_POS_2 = {1, 3};
    private final int[] SHOW_POS_3 = {0, 2, 4};

    /**
     * Rows of play items, ceil(playCount / columns). The shown row and the player grids sit on row
     * rowCount + 1.
     */
    private int rowCount = 2;
    private Tile[] shownItems = new Tile[0];
    private Tile[] playItems = new Tile[0];
    /**
     * Indexed [player id][shown index], with one tile per shown icon for each player. Player ids
     * index this and the score arrays, so they must run from 0 to players.length - 1.
     */
    private Tile[][] playerGrid = new Tile[0][0];
    /**
     * Picks are held here until PLAY takes one per update, so tile state changes only inside
     * update.
     */
    private Queue<QueuedMove> pendingMoves = new LinkedList<>();
    /**
     * While true, update stops after messaging and keepalive, so the phase machine and animations
     * are frozen.
     */
    private boolean waiting = false;
    private boolean over = false;

    private Player[] players;
    private Player localPlayer;
    private Connection network;
    private int columns;
    /**
     * Running totals. A value of -1 marks a player who quit or a voided game, and getScoreText
     * shows it as "X".
     */
    private int[] totalScores;
    private int[][] roundScores;
    /**
     * Set by setReady and cleared for each new board; AWAIT_READY waits until every entry is true.
     */
    private boolean[] ready;

    /**
     * Starts at -1; startRound increments it before indexing SHOW_COUNTS, so the first round is 0.
     */
    private int round;
    private Phase phase;
    /**
     * Time of the last phase change; the timed phases measure their delays from it.
     */
    private long phaseStart;
    private MatchListener listener;

    public SnapMatch(Player[] players, Player localPlayer, int columns, Connection network, MatchListener listener) {
        this.players = players;
        this.localPlayer = localPlayer;
        this.network = network;
        this.columns = columns;

        this.totalScores = new int[players.length];
        this.roundScores = new int[players.length][SHOW_COUNTS.length];
        this.ready = new boolean[players.length];

        this.round = -1;
        this.phase = null;
        this.phaseStart = System.currentTimeMillis();
        this.listener = listener;
    }


    /**
     * Restarts the phase timer and notifies the listener synchronously, before the caller
     * continues.
     */
    private void setPhase(Phase phase) {
        this.phase = phase;
        this.phaseStart = System.currentTimeMillis();
        this.listener.onPhaseChanged(phase);
    }


    /**
     * A message is the sender id, a MessageType name, then fields for that type, all separated by
     * tabs. Parse failures throw IllegalArgumentException or NoSuchElementException, which update
     * catches and logs.
     */
    private void handleMessage(String message) {
        // quit if nothing to handle
        if (message == null) {
            return;
        }
        LOG.config("[" + this.localPlayer.getId() + "] got msg " + message);

        // tokenise message
        StringTokenizer tokens = new StringTokenizer(message, Character.toString('\t'));

        // basic sanity check
        if (tokens.countTokens() < 2) {
            LOG.warning("[" + this.localPlayer.getId() + "] Received invalid message (missing tokens) " + message);
            return;
        }

        // reject messages from unknown senders or from the local player
        Player sender = Player.findById(this.players, Integer.parseInt(tokens.nextToken()));
        // Messages attributed to the local player are ignored, so this side never handles its own
        // output.
        if (sender == null || sender == localPlayer) {
            LOG.warning("[" + localPlayer.getId() + "] Received invalid message (wrong sender) " + message);
            return;
        }

        // handle the message
        synchronized (this.phase) {
            // valueOf throws IllegalArgumentException for a name that is not a MessageType
            // constant.
            MessageType type = MessageType.valueOf(tokens.nextToken());
            if (type == MessageType.INIT) {
                // Taking the dealer's round number keeps round indices the same on both sides.
                this.round = Integer.parseInt(tokens.nextToken());
                this.parseGrids(tokens.nextToken());
                this.setPhase(Phase.PREPARE);
            } else if (type == MessageType.SELECT) {
                String icon = tokens.nextToken();
                long timestamp = Long.parseLong(tokens.nextToken());

                // ensure the selected item is valid
                Tile playerItem = Tile.findByIcon(this.playerGrid[sender.getId()], icon);
                if (playerItem == null) {
                    LOG.warning("[" + localPlayer.getId() + "] Received invalid message (invalid grid item)" + message);
                    return;
                }
                playerItem.setTimestamp(timestamp);
                this.selectItem(sender, playerItem);
            } else if (type == MessageType.READY) {
                // READY, PASS and QUIT carry the affected player's id as a third field, which
                // replaces the sender. Passing false stops the message from being sent back out.
                sender = Player.findById(this.players, Integer.parseInt(tokens.nextToken()));
                if (sender == null) {
                    LOG.warning("[" + localPlayer.getId() + "] Received invalid message (unknown player) " + message);
                    return;
                }
                this.setReady(sender, false);
            } else if (type == MessageType.PASS) {
                sender = Player.findById(this.players, Integer.parseInt(tokens.nextToken()));
                if (sender == null) {
                    LOG.warning("[" + localPlayer.getId() + "] Received invalid message (unknown player) " + message);
                    return;
                }
                this.passPlayer(sender, false);
            } else if (type == MessageType.QUIT) {
                sender = Player.findById(this.players, Integer.parseInt(tokens.nextToken()));
                if (sender == null) {
                    LOG.warning("[" + localPlayer.getId() + "] Received invalid message (unknown player) " + message);
                    return;
                }
                this.quitPlayer(sender, false);
            } else if (type == MessageType.VOID) {
                // Passing false voids locally without sending another VOID.
                this.voidGame(false);
            } else if (type == MessageType.H) {
                // no action taken
            }
        }
    }


    /**
     * With no connection, outgoing messages are dropped.
     */
    private void send(String message) {
        if (this.network != null) {
            this.network.enqueueOutgoing(message);
        }
    }


    /**
     * Fields: player id, SELECT, icon, timestamp. The timestamp is the reaction time from PLAY, or
     * -2 for an item the local player missed.
     */
    private void sendSelect(Player player, Tile item) {
        String message = new StringBuffer()
                .append(player.getId()).append('\t')
                .append(MessageType.SELECT).append('\t')
                .append(item.getIcon()).append('\t')
                .append(item.getTimestamp())
                .toString();
        this.send(message);
    }


    /**
     * Marking every one of the player's tiles matched ends that player's part in the round; the
     * PLAY end check looks for this state on the local grid.
     */
    private void passPlayer(Player player, boolean send) {
        this.listener.onPlayerPassed(player);
        for (Tile item : this.playerGrid[player.getId()]) {
            item.markMatched();
        }
        if (send) {
            String message = new StringBuffer()
                    .append(this.localPlayer.getId()).append('\t')
                    .append(MessageType.PASS).append('\t')
                    .append(player.getId())
                    .toString();
            this.send(message);
        }
    }


    /**
     * The board is pipe-separated: shown count, that many tiles, play count, that many tiles, in
     * the form serializeBoard writes.
     */
    private void parseGrids(String message) {
        StringTokenizer tokens = new StringTokenizer(message, "|");

        // read the displayed grid squares
        int shownCount = Integer.parseInt(tokens.nextToken());
        // countTokens counts only unread tokens, so the declared count cannot be larger than the
        // number of tiles that follow.
        if (shownCount < 0 || shownCount > tokens.countTokens()) {
            LOG.warning("[" + this.localPlayer.getId() + "] Error: invalid grid size");
            return;
        }
        this.scores = new int[this.players.length][shownCount];
        this.shownItems = new Tile[shownCount];
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < shownCount; i++) {
            if (!tokens.hasMoreTokens()) {
                LOG.warning("[" + this.localPlayer.getId() + "] Error: missing grid data");
                return;
            }
            Tile item = Tile.parse(tokens.nextToken());
            this.shownItems[i] = item;
            if (i > 0) {
                signature.append("/");
            }
            signature.append(item.getSymbol());
        }
        this.gridSignature = signature.toString();

        // read the playable grid squares
        int playCount = Integer.parseInt(tokens.nextToken());
        if (playCount < 0 || playCount > tokens.countTokens()) {
            LOG.warning("[" + this.localPlayer.getId() + "] Error: invalid grid size");
            return;
        }
        this.playItems = new Tile[playCount];
        // Example: 15 play items in 5 columns give 3 rows, and 10 give 2.
        this.rowCount = (int) Math.ceil((double)playCount/ this.columns);
        for (int i = 0; i < playCount; i++) {
            if (!tokens.hasMoreTokens()) {
                LOG.warning("[" + this.localPlayer.getId() + "] Error: missing grid data");
                return;
            }
            Tile item = Tile.parse(tokens.nextToken());
            this.playItems[i] = item;
        }
        this.buildPlayerGrid();
        // Reset as in startRound, so this side begins cycling through the received play items from
        // entry 0 too.
        this.lastShownIndex = -1;

        // clear ready state
        for (int i = 0; i < this.players.length; i++) {
            this.ready[i] = false;
        }

        // log message
        LOG.info("[" + this.localPlayer.getId() + "] parsed board data " + message);
    }


    /**
     * Only the dealer runs this. Each shown tile gets symbol 'A' + i, a centred column on row
     * rowCount + 1, and a play item with the same icon at a random free cell. The remaining play
     * items fill the free cells in row order with further labels. The order is then shuffled, the
     * player grids are rebuilt and the board is sent as INIT.
     */
    private void startRound() {
        this.round++;

        // Only rounds 0 to 4 exist here; AWAIT_READY ends the match before a sixth round would be
        // started.
        int shownCount = SHOW_COUNTS[this.round];
        int playCount = PLAY_COUNTS[this.round];
        this.rowCount = (int) Math.ceil((double)playCount/ this.columns);
        LOG.info("[" + this.localPlayer.getId() + "] Snap Round " + this.round + ": show=" + shownCount + ", play=" + playCount);

        this.shownItems = new Tile[shownCount];
        this.playItems = new Tile[playCount];
        this.scores = new int[this.players.length][this.shownItems.length];
        for (int i = 0; i < this.players.length; i++) {
            this.ready[i] = false;
        }
        this.lastShownIndex = -1;

        // build the display grid
        StringBuilder signature = new StringBuilder();
        String[] icons = RandomUtil.shuffledLabels("pic", 25);
        for (int i = 0; i < this.shownItems.length; i++) {
            String icon = icons[i];
            char symbol = (char)('A' + i);
            if (i > 0) {
                signature.append("/");
            }
            signature.append(symbol);
            // More than three shown tiles would fall back to column i.
            int centerIndex = this.shownItems.length == 1 ? SHOW_POS_1[i] : this.shownItems.length == 2 ? SHOW_POS_2[i] : this.shownItems.length == 3 ? SHOW_POS_3[i] : i;
            this.shownItems[i] = new Tile(symbol, centerIndex, this.rowCount +1, 0, icon);
            LOG.config("[" + this.localPlayer.getId() + "] create gridShow #" + i);

            int x, y;
            // Tries random cells until a free one is found; with rowCount = ceil(playCount /
            // columns), at least playCount cells exist.
            do {
                x = (int)(Math.random() * this.columns);
                y = (int)(Math.random() * this.rowCount);
            } while (Tile.findAt(this.playItems, x, y) != null);
            this.playItems[i] = new Tile(' ', x, y, 0, icon);
            LOG.config("[" + this.localPlayer.getId() + "] create gridPlay #" + i);
        }

        // build the play grid
        this.gridSignature = signature.toString();
        int x = 0, y = 0;
        // x advances on every pass, but i advances only when a cell is filled, and the check below
        // wraps to the next row: with 5 columns, (4,0) is followed by (0,1). These items use
        // labels from index shownCount on, so none of them has a tile on a player grid.
        for (int i = this.shownItems.length; i < this.playItems.length; x++) {
            if (x >= this.columns) {
                x = 0;
                y++;
            }
            if (Tile.findAt(this.playItems, x, y) != null) {
                continue;
            }
            String icon = icons[i];
            this.playItems[i] = new Tile(' ', x, y, 0, icon);
            LOG.config("[" + this.localPlayer.getId() + "] create gridPlay #" + i);
            i++;
        }


        // shuffle the grid
        List<Tile> shuffledItems = Arrays.asList(this.playItems);
        // Arrays.asList is backed by the array, so this shuffles playItems in place. Tile
        // positions stay the same; only the order in which PLAY opens the items changes.
        Collections.shuffle(shuffledItems);
        this.buildPlayerGrid();

        // send grid to opponent
        String message = new StringBuffer()
                .append(this.localPlayer.getId()).append('\t')
                .append(MessageType.INIT).append('\t')
                .append(this.round).append('\t')
                .append(this.serializeBoard())
                .toString();
        this.send(message);
    }


    /**
     * Gives each player a new tile for each shown tile, with the same symbol, column and icon, on
     * row rowCount + 1.
     */
    private void buildPlayerGrid() {
        int showY = this.rowCount +1;
        this.playerGrid = new Tile[this.players.length][this.shownItems.length];
        for (int i = 0; i < this.shownItems.length; i++) {
            Tile item = this.shownItems[i];
            for (int j = 0; j < this.players.length; j++) {
                this.playerGrid[j][i] = new Tile(item.getSymbol(), item.getX(), showY, 0, item.getIcon());
                this.playerGrid[j][i].setSpeeds(0.07F, 0.08F);
            }
        }
    }


    /**
     * Adds each player's per-tile scores into the current round's entry, then adds that entry to
     * the player's total.
     */
    private void revealRound() {
        for (int i = 0; i < this.scores.length; i++) {
            for (int j = 0; j < this.scores[i].length; j++) {
                this.roundScores[i][this.round] += this.scores[i][j];
            }
            this.totalScores[i] += this.roundScores[i][this.round];
        }
        this.setPhase(Phase.REVEAL);
    }


    /**
     * A heartbeat needs a remote human to be present, and the connection must have been idle for
     * more than 8000 ms.
     */
    private void sendKeepAlive() {
        if (this.network != null) {
            Player local = Player.findHumanLocal(this.players);
            Player remote = Player.findHumanRemote(this.players);
            long idleTime = this.network.outgoingElapsed();
            // Sends a heartbeat after more than 8000 ms without sending, but only while a remote
            // human is present.
            if (remote != null && !this.over && idleTime > 8000L) {
                String message = new StringBuffer()
                        .append(local.getId()).append('\t')
                        .append(MessageType.H)
                        .toString();
                this.send(message);
            }
        }
    }


    /**
     * Example with one shown and two play items: "1|s|2|p|q", where each letter is a serialized
     * tile.
     */
    private String serializeBoard() {
        StringBuffer message = new StringBuffer();
        message.append(this.shownItems.length);
        for (Tile item : this.shownItems) {
            message.append("|").append(item.serialize());
        }
        message.append("|").append(this.playItems.length);
        for (Tile item : this.playItems) {
            message.append("|").append(item.serialize());
        }
        return message.toString();
    }


    public int getScore(int player, int item) {
        return this.scores[player][item];
    }


    public Tile getShownItem(int index) {
        return this.shownItems[index];
    }


    public Tile getPlayerItem(Player player, int index) {
        return this.playerGrid[player.getId()][index];
    }


    /**
     * The player's total becomes -1, shown as "X". When send is true, the other side receives QUIT
     * with this player's id. Then the match ends.
     */
    public void quitPlayer(Player player, boolean send) {
        this.totalScores[player.getId()] = -1;
        if (send) {
            String message =  new StringBuffer()
                    .append(this.localPlayer.getId()).append('\t')
                    .append(MessageType.QUIT).append('\t')
                    .append(player.getId())
                    .toString();
            this.send(message);
        }
        this.end();
    }


    /**
     * Every total becomes -1, so no player has a score.
     */
    public void voidGame(boolean send) {
        for (int i = 0; i < this.totalScores.length; i++) {
            this.totalScores[i] = -1;
        }
        if (send) {
            String message =  new StringBuffer()
                    .append(this.localPlayer.getId()).append('\t')
                    .append(MessageType.VOID)
                    .toString();
            this.send(message);
        }
        this.end();
    }


    /**
     * Accepts only picks by the local player during PLAY. A grid tile with timestamp 0 has not
     * been picked yet; wrong picks are reset to 0 so they can be tried again.
     */
    public boolean canSelect(Player player, Tile item) {
        if (this.phase != Phase.PLAY) {
            return false;
        }

        if (item == null) {
            return false;
        }

        if (player != this.localPlayer) {
            return false;
        }

        // ensure the move is a valid item on the player's
        // grid which has not already been selected
        Tile gridItem = Tile.findByIcon(this.playerGrid[player.getId()], item.getIcon());
        if (gridItem == null) {
            return false;
        } else if (gridItem.getTimestamp() != 0) {
            return false;
        }

        // ensure the move is not already waiting in the move queue
        for (QueuedMove move : this.pendingMoves) {
            if (move.getPlayer() != player) {
                continue;
            }
            if (move.getCell().matches(item)) {
                return false;
            }
        }

        // the move is valid
        return true;
    }


    public Tile[] getPlayerItems(Player player) {
        return this.playerGrid[player.getId()];
    }


    public Player[] getPlayers() {
        return this.players;
    }


    public int getRoundScore(int index, int round) {
        return this.roundScores[index][round];
    }


    public Tile getPlayItem(int index) {
        return this.playItems[index];
    }


    /**
     * Performs no checks of its own. Local callers check canSelect first; remote picks from SELECT
     * messages come through here without it.
     */
    public void selectItem(Player player, Tile item) {
        LOG.config("[" + this.localPlayer.getId() + "] selectPlayerMove " + player.getName() + " " + item.getIcon());
        this.pendingMoves.offer(new QueuedMove(player, item, 0L));
    }


    /**
     * send is false when the READY came from another side, so it is not echoed back.
     */
    public void setReady(Player player, boolean send) {
        this.ready[player.getId()] = true;
        if (send) {
            String message =  new StringBuffer()
                    .append(this.localPlayer.getId()).append('\t')
                    .append(MessageType.READY).append('\t')
                    .append(player.getId())
                    .toString();
            this.send(message);
        }
    }


    /**
     * Waiting takes effect only when no remote human is present; otherwise the flag is forced to
     * false.
     */
    public void setWaiting(boolean waiting) {
        Player remotePlayer = Player.findHumanRemote(this.players);
        this.waiting = waiting && remotePlayer == null;
    }


    public boolean isOver() {
        return this.over;
    }


    public int getShownCount() {
        return this.shownItems.length;
    }


    public int getTotalScore(int index) {
        return this.totalScores[index];
    }


    public int getPlayCount() {
        return this.playItems.length;
    }


    public String getScoreText(int index) {
        return this.totalScores[index] >= 0 ? String.valueOf(this.totalScores[index]) : "X";
    }


    public String getSignature() {
        return this.gridSignature;
    }


    public int getRound() {
        return this.round;
    }


    public int getRoundCount() {
        return SHOW_COUNTS.length;
    }


    public Phase getPhase() {
        return this.phase;
    }


    public int getRowCount() {
        return this.rowCount;
    }


    /**
     * Only the first call does anything; the dealer's INIT delay of 250 ms is measured from here.
     */
    public void start() {
        if (this.phase == null) {
            this.phase = Phase.INIT;
            this.phaseStart = System.currentTimeMillis();
        }
    }


    /**
     * Each tick handles at most one incoming message, checks the keepalive, steps the phase
     * machine and then advances every tile's animation.
     */
    public void update() {
        if (this.over || this.phase == null) {
            return;
        }


        // handle network messages
        if (this.network != null) {
            // pollIncoming may return null, which handleMessage ignores; other queued messages
            // wait for later ticks.
            String message = this.network.pollIncoming();
            try {
                this.handleMessage(message);
            } catch (IllegalArgumentException | NoSuchElementException e) {
                LOG.warning("[" + this.localPlayer.getId() + "] Received invalid message (malformed) " + message);
            }
        }

        // check connection to remote player
        this.sendKeepAlive();

        // if waiting for remote player, skip remaining code
        if (this.waiting) {
            return;
        }


        // advance the phase state machine
        synchronized (this.phase) {
            if (this.phase == Phase.INIT) {
                // Only player 0 deals. Other sides stay in INIT until the dealer's INIT message
                // moves them to PREPARE.
                if (this.localPlayer == this.players[0]) {
                    if ((System.currentTimeMillis() - this.phaseStart) > 250L) {
                        this.startRound();
                        this.setPhase(Phase.PREPARE);
                    }
                }
            } else if (this.phase == Phase.PREPARE) {
                // PREPARE just waits 2500 ms, then moves to SHOW.
                int dealDelay = 2500;
                if ((System.currentTimeMillis() - this.phaseStart) > dealDelay) {
                    this.setPhase(Phase.SHOW);
                }
            } else if (this.phase == Phase.SHOW) {
                int showTime = 3000;
                // For the first 3000 ms the shown tiles are opened. After that they are closed,
                // and PLAY starts once all of them are back in state 0.
                if ((System.currentTimeMillis() - this.phaseStart) < showTime) {
                    for (Tile item : this.shownItems) {
                        if (item.getState() == 0) {
                            item.startOpening();
                        }
                    }
                } else {
                    int closedCount = 0;
                    for (Tile item : this.shownItems) {
                        if (item.getState() == 2 || item.getState() == 3) {
                            item.startClosing();
                        } else if (item.getState() == 0) {
                            closedCount++;
                        }
                    }
                    if (closedCount >= this.shownItems.length) {
                        this.setPhase(Phase.PLAY);
                    }
                }
            } else if (this.phase == Phase.PLAY) {
                // At most one queued pick is handled per tick.
                QueuedMove move = this.pendingMoves.poll();
                if (move != null) {
                    this.listener.onItemSelected(move.getPlayer(), move.getCell());
                    if (move.getPlayer() == this.localPlayer) {
                        // If the matching play item is absent or in state 0 or 4, the pick gets -1
                        // and is closed again below with its countdown decremented. Otherwise the pick
                        // takes a time of elapsed ms minus (countdown + 1) * 2500 and is sent.
                        Tile item = Tile.findByIcon(this.playItems, move.getCell().getIcon());
                        move.getCell().startOpening();
                        move.getCell().setOwner(move.getPlayer());
                        if (item == null || item.getState() == 0 || item.getState() == 4) {
                            move.getCell().setTimestamp(-1L);
                        } else {
                            // Reaction time is the time since the item opened, less (countdown +
                            // 1) * 2500. Example: an answer 3000 ms after opening with countdown 0
                            // gives 3000 - 2500 = 500. With countdown 1 it gives 3000 - 5000 =
                            // -2000, which is not positive and cannot win.
                            long timeBuffer = System.currentTimeMillis() - item.getTimestamp() - (move.getCell().getCountdown() +1 )*2500L;
                            move.getCell().setTimestamp(timeBuffer);
                            this.sendSelect(move.getPlayer(), move.getCell());
                        }

                    } else {
                        // A remote pick already has the sender's time from its SELECT message, so
                        // it is only opened.
                        move.getCell().markOpen();
                        LOG.config("[" + localPlayer.getId() + "] open remote player item " + move.getCell().serialize());
                    }
                }
                // A wrong pick carries timestamp -1. Once it reaches state 3 it is closed, its
                // countdown goes down by one, and its timestamp returns to 0, so canSelect accepts
                // the tile again.
                for (Tile pick : this.playerGrid[this.localPlayer.getId()]) {
                    if (pick.getState() != 3 || pick.getTimestamp() != -1) {
                        continue;
                    }
                    pick.startClosing();
                    pick.decrementCountdown();
                    pick.setTimestamp(0);
                }

                // For each shown icon, the positive time below 999999 that is lowest across
                // players wins. The icon is decided only when every player's tile is in state 3
                // with a nonzero timestamp, so -1 and -2 count as answered but cannot win.
                for (int j = 0; j < this.playerGrid[0].length; j++) {
                    long lowestTime = 999999;
                    Player lowestPlayer = null;
                    boolean finished = true;
                    for (int k = 0; k < this.players.length; k++) {
                        Tile item = this.playerGrid[k][j];
                        if (item.getTimestamp() > 0 && item.getTimestamp() < lowestTime) {
                            lowestTime = item.getTimestamp();
                            lowestPlayer = this.players[k];
                        }
                        finished &= item.getState() == 3 && item.getTimestamp() != 0;
                    }
                    if (!finished) {
                        continue;
                    }
                    for (int k = 0; k < this.players.length; k++) {
                        Tile item = this.playerGrid[k][j];
                        item.setOwner(lowestPlayer);
                        item.markMatched();
                    }
                    // null when no player had a positive time; the tiles are then matched with no
                    // owner, and nobody scores.
                    if (lowestPlayer != null) {
                        Tile item = Tile.findByIcon(this.playItems, this.playerGrid[0][j].getIcon());
                        item.setOwner(lowestPlayer);
                        item.markMatched();
                        if (this.players.length == 1) {
                            // Single-player scores: time 500 gives (2500 - 500) / 25 = 80; time
                            // 2000 gives max(10, 3000 / 75) = 40; time 4500 gives the floor of 10.
                            if (lowestTime < 1250) {
                                this.scores[lowestPlayer.getId()][j] = (int)((2500 - lowestTime)/25);
                            } else {
                                this.scores[lowestPlayer.getId()][j] = Math.max(10, (int)((5000 - lowestTime)/75));
                            }
                        } else {
                            // With two or more players, each won icon is worth 1.
                            this.scores[lowestPlayer.getId()][j] = 1;
                        }

                        LOG.info("[" + this.localPlayer.getId() + "] Player " + lowestPlayer.getName() + " won " + item.getIcon() + " time " + lowestTime + " score " + this.scores[lowestPlayer.getId()][j]);
                        if (lowestPlayer == this.localPlayer) {
                            this.listener.onLocalWon();
                        } else {
                            this.listener.onOpponentWon();
                        }
                    }
                }

                int openCount = 0;
                for (Tile item : this.playItems) {
                    long delay = System.currentTimeMillis() - item.getTimestamp();
                    // A play item left in state 3 for over 2500 ms is closed again if the local grid
                    // lacks its icon. Otherwise it is matched, and an unpicked local tile is sent
                    // with -2.
                    if (item.getState() == 3 && delay > 2500L) {
                        // If the local grid has no tile with this icon, the item is closed again.
                        // If it has one, the item is matched, and a local tile still unpicked
                        // (timestamp 0) is sent with -2.
                        Tile gridItem = Tile.findByIcon(this.playerGrid[this.localPlayer.getId()], item.getIcon());
                        if (gridItem == null) {
                            item.startClosing();
                        } else {
                            item.markMatched();
                            if (gridItem.getTimestamp() == 0) {
                                gridItem.setTimestamp(-2);
                                gridItem.markOpen();
                                this.sendSelect(this.localPlayer, gridItem);
                            }
                        }
                    }
                    if (item.getState() == 2 || item.getState() == 3) {
                        openCount++;
                    }
                }

                // When no play item is in state 2 or 3, the index moves cyclically, wrapping to 0,
                // to the next item in state 0, which is then opened and stamped with the current
                // time.
                if (openCount < 1) {
                    do {
                        this.lastShownIndex++;
                        if (this.lastShownIndex == this.playItems.length) {
                            this.lastShownIndex = 0;
                        }
                    } while (this.playItems[this.lastShownIndex].getState() != 0);
                    Tile item = this.playItems[this.lastShownIndex];
                    if (item != null) {
                        item.setTimestamp(System.currentTimeMillis());
                        item.startOpening();
                        LOG.fine("[" + this.localPlayer.getId() + "] showing item " + item.getIcon());
                    }
                }

                // The round ends once every local grid tile is in state 4. Then all play items are
                // matched as well.
                boolean finished = true;
                for (Tile item : this.playerGrid[this.localPlayer.getId()]) {
                    finished &= item.getState() == 4;
                }
                if (finished) {
                    for (Tile item : this.playItems) {
                        item.markMatched();
                    }
                    this.setPhase(Phase.AWAIT_COMMIT);
                }
            } else if (this.phase == Phase.AWAIT_COMMIT) {
                // With no local human (the computer's own match), this phase passes at once.
                // Otherwise it waits until that human's tiles are also in state 4.
                Player humanPlayer = Player.findHumanLocal(this.players);
                if (humanPlayer == null) {
                    this.setPhase(Phase.AWAIT_REVEAL);
                } else {
                    boolean finished = true;
                    for (Tile item : this.playerGrid[humanPlayer.getId()]) {
                        finished &= item.getState() == 4;
                    }
                    if (finished) {
                        this.setPhase(Phase.AWAIT_REVEAL);
                    }
                }
            } else if (this.phase == Phase.AWAIT_REVEAL) {
                // Waits 1250 ms before revealRound adds up the scores and enters REVEAL.
                if ((System.currentTimeMillis() - this.phaseStart) > 1250L) {
                    this.revealRound();
                }
            } else if (this.phase == Phase.REVEAL) {
                // After 5000 ms the local player becomes ready automatically; true also sends
                // READY to the other side.
                if ((System.currentTimeMillis() - this.phaseStart) > 5000L) {
                    this.setReady(this.localPlayer, true);
                }
                if (ready[this.localPlayer.getId()]) {
                    this.setPhase(Phase.AWAIT_READY);
                }
            } else if (this.phase == Phase.AWAIT_READY) {
                // Checked before readiness, so after the last round (index 4) the match ends
                // without waiting for the other players.
                if (this.round >= this.SHOW_COUNTS.length -1) {
                    this.end();
                    return;
                }
                boolean finished = true;
                for (int i = 0; i < this.players.length; i++) {
                    finished &= this.ready[i];
                }
                // When every player is ready, INIT starts again, and after 250 ms the dealer deals
                // the next round.
                if (finished) {
                    this.setPhase(Phase.INIT);
                }
            }
        }


        // update the display animations
        if (this.shownItems != null) {
            // Tile animations advance on every tick that gets this far, after the phase step,
            // including while waiting for other players.
            for (Tile item : this.shownItems) {
                if (item != null) {
                    item.update();
                }
            }
        }

        // update the play animations
        if (this.playItems != null) {
            for (Tile item : this.playItems) {
                if (item != null) {
                    item.update();
                }
            }
        }

        // update items displayed on player grids
        if (this.playerGrid.length > 0) {
            for (int i = 0; i < this.players.length; i++) {
                for (int j = 0; j < this.playerGrid[i].length; j++) {
                    Tile item = this.playerGrid[i][j];
                    if (item != null) {
                        item.update();
                    }
                }
            }
        }
    }


    /**
     * The over flag makes repeat calls do nothing. With two or more players, GAMEOVER carries the
     * totals of players 0 and 1, where -1 marks a quit or a void.
     */
    public void end() {
        if (this.over) {
            return;
        }
        this.over = true;
        if (this.players.length >= 2) {
            String score1 = String.valueOf(this.totalScores[0]);
            String score2 = String.valueOf(this.totalScores[1]);
            String message =  new StringBuffer()
                    .append(this.localPlayer.getId()).append('\t')
                    .append(MessageType.GAMEOVER).append('\t')
                    .append(score1).append('\t')
                    .append(score2)
                    .toString();
            this.send(message);
        }
        this.listener.onGameOver();
    }
}
