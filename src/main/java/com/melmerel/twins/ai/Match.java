/*
 * Runs one game of rounds as a phase machine advanced by tick: the leader, players[0], generates
 * each round's shown sequence and scattered play tiles and sends them, and other sides adopt them
 * from an INIT message. Each tick reads at most one incoming tab-separated message, sends a
 * keep-alive when due, advances the phase by elapsed time or tile state, then animates tiles.
 * Selections from either side pass through the pendingMoves queue and are applied one per tick,
 * while the listener hears of phase changes, picks, round results and game end. Player ids double
 * as indexes into the score, ready and placement arrays, so they must run from 0 to the player
 * count minus one.
 */
package com.melmerel.twins.ai;

import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class Match {
  private static final Logger LOG = Logger.getLogger(Match.class.getName());
  public static final String[] BODY_PARTS = { "head", "body", "legs" };

  /**
   * tick walks these in declaration order within a round, then returns to INIT or ends the game;
   * an INIT message also jumps to PREPARE.
   */
  public enum Phase {
    INIT,
    PREPARE,
    SHOW,
    PLAY,
    AWAIT_COMMIT,
    AWAIT_REVEAL,
    REVEAL,
    AWAIT_READY
  }
  public enum MessageType { INIT, SELECT, READY, PASS, QUIT, VOID, GAMEOVER, H }

  /**
   * Indexed by round, so there are seven rounds: round 0 shows 3 tiles among 3 play tiles, and
   * round 6 shows 4 among 8. Every play count is at least its show count and at most twice it,
   * which startRound needs both to give the first play tiles the shown icons and to find a free
   * spot for every play tile.
   */
  private final int[] showCounts = new int[] { 3, 3, 4, 3, 4, 4, 4 };
  private final int[] playCounts = new int[] { 3, 4, 4, 5, 5, 6, 8 };

  private Tile[] shownCells = null;
  private Tile[] playCells = null;
  private Tile[][] placedCells = null;
  /**
   * Per player elapsed move time: 0 before any move, -1 after a failed round, -2 after passing;
   * isRoundCorrect treats any negative value as a failure.
   */
  private long[] lastMoveTimes = null;
  /**
   * Stays at -1 until SHOW opens the first shown tile.
   */
  private int currentShowIndex = -1;

  private Queue<QueuedMove> pendingMoves = new LinkedList<>();
  /**
   * While set, tick still reads messages and sends keep-alives but stops advancing phases.
   */
  private boolean waitingForRemote = false;
  private boolean gameOver = false;

  private Player[] players;
  private Player localPlayer;
  private Connection transport;

  private int[] scores;
  private int[][] roundScores;
  private boolean[] readyFlags;
  private int round;

  private Phase phase;
  private long phaseStartTime;
  private SequenceListener listener;

  public Match(
      Player[] players,
      Player localPlayer,
      Connection transport,
      SequenceListener listener
  ) {
    this.players = players;
    this.localPlayer = localPlayer;
    this.transport = transport;
    scores = new int[players.length];
    // One score slot per player per round.
    roundScores = new int[players.length][showCounts.length];
    readyFlags = new boolean[players.length];
    // Starts at -1 so the leader's first startRound increment yields round 0.
    round = -1;
    // Stays null until start; tick does nothing while it is null.
    phase = null;
    phaseStartTime = System.currentTimeMillis();
    this.listener = listener;
  }

  private void setPhase(Phase newPhase) {
    phase = newPhase;
    phaseStartTime = System.currentTimeMillis();
    listener.onPhaseChanged(newPhase);
  }

  /**
   * Fields are tab-separated: sender id, message type, then type-specific fields. Text from
   * unknown ids or carrying the local player's id is dropped; for example "1\tSELECT\t2\t3\t4100"
   * queues player 1's pick of the play tile at x 2, y 3 made at 4100 ms.
   */
  private void handleMessage(String msg) {
    if (msg == null) {
      return;
    }

    LOG.config((localPlayer.getName() + " got msg " + msg));
    StringTokenizer st = new StringTokenizer(msg, Character.toString('\t'));
    if (st.countTokens() < 2) {
      LOG.warning(("Received invalid message (missing tokens) " + msg));
      return;
    }

    int msgPlayerId = Integer.parseInt(st.nextToken());
    Player msgPlayer = Player.findById(players, msgPlayerId);
    if (msgPlayer == null || msgPlayer == localPlayer) {
      LOG.warning(("Received invalid message (wrong sender) " + msg));
      return;
    }

    synchronized (phase) {
      MessageType command = MessageType.valueOf(st.nextToken());
      // Rounds outside 0..6 are rejected before round is overwritten; the grids then replace the
      // local round data and the phase moves straight to PREPARE.
      if (command == MessageType.INIT) {
        int msgRound = Integer.parseInt(st.nextToken());
        if (msgRound < 0 || msgRound >= showCounts.length) {
          LOG.warning(("Received invalid message (invalid round) " + msg));
          return;
        }
        round = msgRound;
        parseGrids(st.nextToken());
        setPhase(Phase.PREPARE);
      } else if (command == MessageType.SELECT) {
        int gridX = Integer.parseInt(st.nextToken());
        int gridY = Integer.parseInt(st.nextToken());
        long time = Long.parseLong(st.nextToken());
        Tile gridItem = Tile.findAt(playCells, gridX, gridY);
        if (gridItem == null) {
          LOG.warning(("Received invalid message (invalid grid item)" + msg));
          return;
        }
        queueSelect(msgPlayer, gridItem, time);
      } else if (command == MessageType.READY) {
        Player targetPlayer = Player.findById(players, Integer.parseInt(st.nextToken()));
        markReady(targetPlayer, false);
      } else if (command == MessageType.PASS) {
        Player targetPlayer = Player.findById(players, Integer.parseInt(st.nextToken()));
        passTurn(targetPlayer, false);
      } else if (command == MessageType.QUIT) {
        Player targetPlayer = Player.findById(players, Integer.parseInt(st.nextToken()));
        quit(targetPlayer, false);
      } else if (command == MessageType.VOID) {
        voidGame(false);
      } else if (command == MessageType.H) {
        // keep alive
      }
    }
  }

  /**
   * Correct only when the player neither passed nor failed and every slot holds a tile matching
   * the shown tile at the same index; an empty slot makes the result false.
   */
  private boolean isRoundCorrect(Player player) {
    if (lastMoveTimes[player.getId()] < 0) {
      return false;
    }
    boolean r = true;
    for (int i = 0; i < placedCells[player.getId()].length; i++) {
      if (placedCells[player.getId()][i] == null) {
        r = false;
      } else {
        r &= placedCells[player.getId()][i].matches(shownCells[i]);
      }
    }
    return r;
  }

  private void send(String msg) {
    if (transport != null) {
      transport.enqueueOutgoing(msg);
    }
  }

  /**
   * The -2 mark both fails isRoundCorrect and lets AWAIT_COMMIT stop waiting on that player.
   */
  private void passTurn(Player player, boolean sendMessage) {
    listener.onPlayerPassed(player);
    lastMoveTimes[player.getId()] = -2L;
    if (sendMessage) {
      send(
          (new StringBuffer().append(localPlayer.getId())).append('\t')
          .append(MessageType.PASS).append('\t')
          .append(player.getId())
          .toString());
    }
  }

  /**
   * Reads the text built by serializeGrids: a shown count, that many tiles, a play count, then
   * that many tiles, all split on "|". With 2 shown and 3 play tiles that is seven fields. A bad
   * count or short data logs a warning and returns early, leaving the previous round's per-player
   * arrays in place.
   */
  private void parseGrids(String gridsStr) {
    StringTokenizer st = new StringTokenizer(gridsStr, "|");
    int showLen = Integer.parseInt(st.nextToken());
    // countTokens counts the fields still unread, so a count larger than what remains is rejected.
    if (showLen < 0 || showLen > st.countTokens()) {
      LOG.warning("Error: invalid grid data");
      return;
    }
    shownCells = new Tile[showLen];
    for (int i = 0; i < showLen; i++) {
      if (!st.hasMoreTokens()) {
        LOG.warning("Error: missing grid data");
        return;
      }
      Tile cell = Tile.parse(st.nextToken());
      shownCells[i] = cell;
    }
    if (!st.hasMoreTokens()) {
      LOG.warning("Error: missing grid data");
      return;
    }
    int playLen = Integer.parseInt(st.nextToken());
    if (playLen < 0 || playLen > st.countTokens()) {
      LOG.warning("Error: invalid grid data");
      return;
    }
    playCells = new Tile[playLen];
    for (int i = 0; i < playLen; i++) {
      if (!st.hasMoreTokens()) {
        LOG.warning("Error: missing grid data");
        return;
      }
      Tile cell = Tile.parse(st.nextToken());
      playCells[i] = cell;
    }
    // Placements and move times are reset only after both grids have parsed, sized to the new
    // shown count.
    placedCells = new Tile[players.length][showLen];
    lastMoveTimes = new long[players.length];
    for (int i = 0; i < players.length; i++) {
      lastMoveTimes[i] = 0;
      readyFlags[i] = false;
    }
    currentShowIndex = -1;
  }

  /**
   * Counts placed tiles in state 4, the test PLAY and AWAIT_COMMIT use to see whether a player has
   * filled every slot.
   */
  private int countPlacedCorrect(int playerId) {
    int count = 0;
    for (int j = 0; j < placedCells[playerId].length; j++) {
      if (placedCells[playerId][j] != null
          && placedCells[playerId][j].getState() == 4) {
        count++;
      }
    }
    return count;
  }

  /**
   * Only the leader calls this. Shown tiles sit in row 0 in order; play tiles take random free
   * spots with x below the show count and y of 3 or 4.
   */
  private void startRound() {
    round++;
    int showLen = showCounts[round];
    int playLen = playCounts[round];
    LOG.config((
        "Sequence Round "
            + round
            + ": show="
            + showLen
            +
            ", play="
            + playLen));
    shownCells = new Tile[showLen];
    playCells = new Tile[playLen];
    placedCells = new Tile[players.length][showLen];
    lastMoveTimes = new long[players.length];
    for (int i = 0; i < players.length; i++) {
      lastMoveTimes[i] = 0;
      readyFlags[i] = false;
    }
    // Seventeen shuffled labels per body part cover the largest play count of 8.
    String[][] bodyParts = new String[BODY_PARTS.length][17];
    for (int i = 0; i < bodyParts.length; i++) {
      bodyParts[i] = RandomUtil.shuffledLabels(BODY_PARTS[i], 17);
    }
    // Each icon joins the i-th label of every body part with ":", so play tile i and shown tile i
    // share an icon and the remaining play tiles carry other combinations.
    for (int i = 0; i < playCells.length; i++) {
      StringBuffer icon = new StringBuffer();
      for (int j = 0; j < bodyParts.length; j++) {
        if (icon.length() > 0) {
          icon.append(":");
        }
        icon.append(bodyParts[j][i]);
      }
      if (i < shownCells.length) {
        shownCells[i] =
            new Tile(
                String.valueOf(i + 1).charAt(0), i, 0, 0, icon.toString());
      }
      int x;
      int y;
      do {
        x = (int)(Math.random() * shownCells.length);
        y = 3 + (int)(Math.random() * 2.0);
      } while (Tile.findAt(playCells, x, y) != null);
      playCells[i] =
          new Tile(' ', x, y, 5, icon.toString());
      playCells[i].setSpeeds(0.03F, 0.04F);
    }
    currentShowIndex = -1;
    // The INIT message carries the round and both grids so other sides can rebuild the same
    // layout.
    send(
        (new StringBuffer().append(localPlayer.getId())).append('\t')
        .append(MessageType.INIT).append('\t')
        .append(round).append('\t')
        .append(serializeGrids())
        .toString());
  }

  /**
   * Alone, a correct round earns 50 per play tile plus a speed bonus: 4 play tiles finished at
   * 2500 ms give 200 + 4 × 100 × 10000 / 12500 = 520. With more players a correct round earns 1
   * and the fastest correct time earns 1 more, so times of 3000 and 4000 score 2 and 1; a failed
   * round scores 0 and sets the time to -1.
   */
  private void revealRound() {
    for (int i = 0; i < this.players.length; i++) {
      Player p = Player.findById(this.players, i);
      if (isRoundCorrect(p)) {
        LOG.config((p.getName()
            + " Correct "
            + lastMoveTimes[i]));
        if (p == localPlayer) {
          listener.onRoundWon();
        }
        if (this.players.length == 1) {
          int base = this.playCells.length * 50;
          int bonus =
              (int)(
                  this.playCells.length
                      * 100.0F
                      * (12500L - lastMoveTimes[i])
                      / 12500.0F);
          roundScores[i][round] = base + bonus;
        } else {
          roundScores[i][round] = 1;
        }
      } else {
        LOG.config((p.getName()
            + " Failed"));
        roundScores[i][round] = 0;
        lastMoveTimes[p.getId()] = -1;
        if (p == localPlayer) {
          listener.onRoundFailed();
        }
      }
    }
    // The comparison is strict, so a tie keeps the earlier player, and a time of 12500 or more
    // never counts as fastest.
    if (this.players.length > 1) {
      long fastestTime = 12500L;
      int fastestPlayer = -1;
      for (int i = 0; i < this.players.length; i++) {
        if (roundScores[i][round] > 0 && lastMoveTimes[i] < fastestTime) {
          fastestTime = lastMoveTimes[i];
          fastestPlayer = i;
        }
      }
      for (int i = 0; i < this.players.length; i++) {
        if (fastestPlayer == i) {
          roundScores[i][round]++;
        }
      }
    }
    for (int i = 0; i < this.players.length; i++) {
      scores[i] += roundScores[i][round];
    }
    setPhase(Phase.REVEAL);
    for (int i = 0; i < this.shownCells.length; i++) {
      this.shownCells[i].setCountdown(i);
      this.shownCells[i].markMatched();
    }
  }

  /**
   * Sends an H message under the local human's id when a remote human is in the game and nothing
   * has gone out for more than 8000 ms.
   */
  private void sendKeepAlive() {
    if (transport == null) {
      return;
    }
    Player local = Player.findHumanLocal(players);
    Player remote = Player.findHumanRemote(players);
    long elapsed = transport.outgoingElapsed();
    if (remote != null && !gameOver && elapsed > 8000L) {
      send(
          (new StringBuffer().append(local.getId())).append('\t')
          .append(MessageType.H)
          .toString());
    }
  }

  /**
   * With 3 shown and 4 play tiles the output is the count 3, three serialized tiles, the count 4,
   * then four serialized tiles, all joined by "|".
   */
  private String serializeGrids() {
    StringBuffer sb = new StringBuffer();
    sb.append(shownCells.length);
    for (Tile item : shownCells) {
      sb.append("|");
      sb.append(item.serialize());
    }
    sb.append("|");
    sb.append(playCells.length);
    for (Tile item : playCells) {
      sb.append("|");
      sb.append(item.serialize());
    }
    return sb.toString();
  }

  public int getRoundScore(int playerId, int round) {
    return roundScores[playerId][round];
  }

  public Tile getShownCell(int index) {
    return shownCells[index];
  }

  public Tile getPlacedCell(Player player, int index) {
    return placedCells[player.getId()][index];
  }

  /**
   * Does no checks itself: local picks are tested with canSelect first, and remote picks are
   * queued as received. tick applies queued moves one per call.
   */
  public void queueSelect(Player player, Tile cell, long time) {
    LOG.config((
        "selectPlayerMove "
            + player.getName()
            + " "
            +
            cell.getIcon()
            + " " + time));
    pendingMoves.offer(new QueuedMove(player, cell, time));
  }

  /**
   * A score of -1 shows as "X" in getScoreText, and quitting ends the game locally.
   */
  public void quit(Player player, boolean sendMessage) {
    scores[player.getId()] = -1;
    if (sendMessage) {
      send(
          (new StringBuffer().append(localPlayer.getId())).append('\t')
          .append(MessageType.QUIT).append('\t')
          .append(player.getId())
          .toString());
    }
    endGame();
  }

  /**
   * Marks every score -1 and ends the game.
   */
  public void voidGame(boolean sendMessage) {
    for (int i = 0; i < scores.length; i++) {
      scores[i] = -1;
    }
    if (sendMessage) {
      send(
          (new StringBuffer().append(localPlayer.getId())).append('\t')
          .append(MessageType.VOID)
          .toString());
    }
    endGame();
  }

  /**
   * True only in PLAY, for the local player, for a tile whose icon is on the board in state 3, not
   * matching one this player already queued, and while slots remain; a remote player always gets
   * false.
   */
  public boolean canSelect(Player player, Tile cell) {
    if (phase == Phase.PLAY) {
      if (cell != null) {
        if (player != localPlayer) {
          return false;
        } else {
          Tile gridItem = Tile.findByIcon(playCells, cell.getIcon());
          if (gridItem != null) {
            if (gridItem.getState() != 3) {
              return false;
            }
            for (QueuedMove qm : pendingMoves) {
              if (qm.getPlayer() == player
                  && qm.getCell().matches(cell)) {
                return false;
              }
            }
            return countPlaced(player.getId()) < shownCells.length;
          }
        }
      }
    }
    return false;
  }

  public Player[] getPlayers() {
    return players;
  }

  public Tile getPlayCell(int index) {
    return playCells[index];
  }

  /**
   * Ready flags gate the move from AWAIT_READY back to INIT.
   */
  public void markReady(Player player, boolean sendMessage) {
    readyFlags[player.getId()] = true;
    if (sendMessage) {
      send(
          (new StringBuffer().append(localPlayer.getId())).append('\t')
          .append(MessageType.READY).append('\t')
          .append(player.getId())
          .toString());
    }
  }

  /**
   * The flag only sticks when there is no remote human; with one present, waiting is always
   * cleared.
   */
  public void setWaitingForRemote(boolean waiting) {
    Player remote = Player.findHumanRemote(players);
    waitingForRemote = waiting && remote == null;
  }

  public boolean isGameOver() {
    return gameOver;
  }

  public int getShowCount() {
    if (shownCells != null) {
      return shownCells.length;
    } else {
      return 0;
    }
  }

  public int getScore(int playerId) {
    return scores[playerId];
  }

  public int getPlayCount() {
    if (playCells != null) {
      return playCells.length;
    } else {
      return 0;
    }
  }

  public String getScoreText(int playerId) {
    if (scores[playerId] >= 0) {
      return String.valueOf(scores[playerId]);
    } else {
      return "X";
    }
  }

  public int getRound() {
    return round;
  }

  /**
   * Returns 0 before any round data exists or for an id past the array.
   */
  public long getLastMoveTime(int playerId) {
    if (lastMoveTimes != null && playerId < lastMoveTimes.length) {
      return lastMoveTimes[playerId];
    } else {
      return 0L;
    }
  }

  public int getRoundCount() {
    return showCounts.length;
  }

  public int countPlaced(int playerId) {
    int r = 0;
    for (int j = 0; j < placedCells[playerId].length; j++) {
      if (placedCells[playerId][j] != null) {
        r++;
      }
    }
    return r;
  }

  public Phase getPhase() {
    return phase;
  }

  public long getPhaseStartTime() {
    return phaseStartTime;
  }

  /**
   * Only the first call has an effect; later calls leave the phase alone.
   */
  public void start() {
    if (phase == null) {
      phase = Phase.INIT;
      phaseStartTime = System.currentTimeMillis();
    }
  }

  /**
   * Must be called repeatedly: every timed step compares the clock with phaseStartTime, so a phase
   * advances only on a tick after its delay has passed.
   */
  public void tick() {
    if (gameOver) {
      return;
    }

    if (phase == null) {
      return;
    }

    if (transport != null) {
      handleMessage(transport.pollIncoming());
    }

    sendKeepAlive();
    if (waitingForRemote) {
      return;
    }

    synchronized (phase) {
      if (phase == Phase.INIT) {
        // Only players[0] builds rounds; the other sides stay in INIT until its INIT message
        // arrives.
        if (localPlayer != players[0]) {
          // wait for the leader to initialize
        } else if (System.currentTimeMillis() - phaseStartTime > 250L) {
          startRound();
          setPhase(Phase.PREPARE);
        }
      } else if (phase == Phase.PREPARE) {
        if (System.currentTimeMillis() - phaseStartTime > 2500L) {
          setPhase(Phase.SHOW);
        }
      } else if (phase == Phase.SHOW) {
        // Opens the shown tiles one at a time: the first opens, each is closed once it reaches
        // state 3, the next opens once the previous is back at state 0, and after the last one
        // closes every play tile is opened and PLAY begins.
        if (currentShowIndex == -1) {
          currentShowIndex++;
          Tile cell = shownCells[currentShowIndex];
          cell.startOpening();
        } else if (shownCells[currentShowIndex].getState() == 0
            && currentShowIndex + 1 < shownCells.length) {
          currentShowIndex++;
          Tile cell = shownCells[currentShowIndex];
          cell.startOpening();
        } else if (shownCells[currentShowIndex].getState() == 3) {
          shownCells[currentShowIndex].startClosing();
        } else if (shownCells[currentShowIndex].getState() == 0
            && currentShowIndex + 1 == shownCells.length) {
          for (int i = 0; i < playCells.length; i++) {
            playCells[i].markOpen();
          }
          setPhase(Phase.PLAY);
        }
      } else if (phase == Phase.PLAY) {
        // Local picks are sent as SELECT, closed on the board and placed in row 1; remote picks
        // are placed in row 2 and matched at once. The slot is the player's current placed count,
        // so moves fill slots in arrival order.
        QueuedMove qm = pendingMoves.poll();
        if (qm != null) {
          listener.onItemSelected(
              qm.getPlayer(), qm.getCell());
          if (qm.getPlayer() == localPlayer) {
            send(
                (new StringBuffer().append(qm.getPlayer().getId()))
                    .append('\t')
                    .append(MessageType.SELECT)
                    .append('\t')
                    .append(qm.getCell().getX())
                    .append('\t')
                    .append(qm.getCell().getY())
                    .append('\t')
                    .append(qm.getTime())
                    .toString());
          }
          int pos = countPlaced(qm.getPlayer().getId());
          if (qm.getPlayer() == localPlayer) {
            qm.getCell().startClosing();
            qm.getCell().setOwner(qm.getPlayer());
            Tile placedCell =
                new Tile(
                    qm.getCell().getSymbol(),
                    pos,
                    1,
                    0,
                    qm.getCell().getIcon());
            placedCell.startOpening();
            placedCell.setOwner(qm.getPlayer());
            placedCell.setCountdown(pos);
            placedCells[qm.getPlayer().getId()][pos] = placedCell;
            lastMoveTimes[qm.getPlayer().getId()] = qm.getTime();
          } else {
            Tile placedCell =
                new Tile(
                    qm.getCell().getSymbol(),
                    pos,
                    2,
                    0,
                    qm.getCell().getIcon());
            placedCell.startOpening();
            placedCell.setOwner(qm.getPlayer());
            placedCell.markMatched();
            placedCell.setCountdown(pos);
            placedCells[qm.getPlayer().getId()][pos] = placedCell;
            lastMoveTimes[qm.getPlayer().getId()] = qm.getTime();
          }
        }
        // Filling every slot correctly moves on to AWAIT_COMMIT; after 12500 ms the local player
        // passes, sending PASS, unless every slot holds a tile.
        int numCorrect = countPlacedCorrect(localPlayer.getId());
        if (numCorrect == shownCells.length) {
          setPhase(Phase.AWAIT_COMMIT);
        }
        boolean isClockExpired = (System.currentTimeMillis() - phaseStartTime > 12500L);
        if (isClockExpired) {
          numCorrect = countPlaced(localPlayer.getId());
          if (numCorrect < shownCells.length)  {
            passTurn(localPlayer, true);
            setPhase(Phase.AWAIT_COMMIT);
          }
        }
      } else if (phase == Phase.AWAIT_COMMIT) {
        // Late moves from other players are still placed while waiting; the local player's own
        // late moves are dropped with a warning.
        QueuedMove qm = pendingMoves.poll();
        if (qm != null) {
          int pos = countPlaced(qm.getPlayer().getId());
          if (qm.getPlayer() != localPlayer) {
            Tile placedCell =
                new Tile(
                    qm.getCell().getSymbol(),
                    pos,
                    2,
                    0,
                    qm.getCell().getIcon());
            placedCell.startOpening();
            placedCell.setOwner(qm.getPlayer());
            placedCell.markMatched();
            placedCell.setCountdown(pos);
            placedCells[qm.getPlayer().getId()][pos] = placedCell;
            lastMoveTimes[qm.getPlayer().getId()] = qm.getTime();
          } else {
            LOG.warning("local player attempted to commit after PLAY completed");
          }
        }
        // Waits on the next player in seating order and finishes when that player is the local one
        // (a single player), has filled every slot, or has passed. With two players, each side
        // waits on the other.
        Player nextPlayerToCommit = Player.findNextAfter(players, localPlayer);
        boolean isLastToCommit = nextPlayerToCommit == localPlayer;
        boolean isCommitted = isLastToCommit || countPlacedCorrect(nextPlayerToCommit.getId()) == shownCells.length;
        boolean isPassed = lastMoveTimes[nextPlayerToCommit.getId()] == -2L;
        if (isCommitted || isPassed) {
          setPhase(Phase.AWAIT_REVEAL);
        }
      } else if (phase == Phase.AWAIT_REVEAL) {
        // A 2500 ms pause comes before scoring.
        if (System.currentTimeMillis() - phaseStartTime > 2500L) {
          revealRound();
        }
      } else if (phase == Phase.REVEAL) {
        // After 5000 ms in REVEAL the local player is marked ready and the ready is sent out.
        if (System.currentTimeMillis() - phaseStartTime > 5000L) {
          markReady(localPlayer, true);
        }
        if (readyFlags[localPlayer.getId()]) {
          setPhase(Phase.AWAIT_READY);
        }
      } else if (phase == Phase.AWAIT_READY) {
        // After round index 6 the game ends without waiting on ready flags; otherwise every
        // player's flag must be set before the next round starts.
        if (round >= showCounts.length - 1) {
          endGame();
          return;
        } else {
          boolean allReady = true;
          for (int player = 0; player < players.length; player++) {
            allReady &= readyFlags[player];
          }
          if (allReady) {
            setPhase(Phase.INIT);
          }
        }
      }
    }

    // Tiles animate on every tick after the phase logic; only the local player's placed tiles are
    // updated here, and in PLAY each one reaching state 3 gets markMatched.
    if (playCells != null) {
      for (int i = 0; i < playCells.length; i++) {
        playCells[i].update();
      }
    }
    if (shownCells != null) {
      for (int i = 0; i < shownCells.length; i++) {
        shownCells[i].update();
      }
    }
    if (placedCells != null && placedCells.length > 0) {
      for (int j = 0; j < placedCells[localPlayer.getId()].length; j++) {
        Tile item = placedCells[localPlayer.getId()][j];
        if (item != null) {
          item.update();
          if (phase == Phase.PLAY && item.getState() == 3) {
            item.markMatched();
          }
        }
      }
    }
  }

  /**
   * Runs once; later calls return early. With two or more players it sends GAMEOVER with the first
   * two scores before telling the listener.
   */
  public void endGame() {
    if (gameOver) {
      return;
    }
    gameOver = true;
    if (players.length >= 2) {
      String score1 = String.valueOf(scores[0]);
      String score2 = String.valueOf(scores[1]);
      send(
          (new StringBuffer().append(localPlayer.getId())).append('\t')
          .append(MessageType.GAMEOVER).append('\t')
          .append(score1)
          .append('\t')
          .append(score2)
          .toString());
    }
    listener.onGameOver();
  }

}
