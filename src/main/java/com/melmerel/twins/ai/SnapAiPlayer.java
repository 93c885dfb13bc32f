/*
 * Plays the computer's side of a match by owning a SnapMatch and ticking it from update, then
 * acting for the computer. During PLAY it picks its grid tile for a showing play item once that
 * item has been visible longer than a randomly drawn reaction time. During REVEAL it marks itself
 * ready. Text travels through a loopback Connection: receiveMessage queues input for the match,
 * and pollMessage returns what the match sent.
 */
package com.melmerel.twins.ai;

import com.melmerel.twins.ai.SnapMatch.Phase;

import java.util.logging.Logger;

/**
 * Computer opponent that runs its own SnapMatch. Its Connection works as a loopback: the match polls
 * the incoming queue for input and writes its output to the outgoing queue.
 */
public class SnapAiPlayer implements MatchListener {
    private static final Logger LOG = Logger.getLogger(SnapAiPlayer.class.getName());

    /**
     * Picks made this round; read only by the log line in nextSnapTime.
     */
    private int snapCount;
    /**
     * Delay in ms a play item must have been showing before the next pick; redrawn after each pick
     * and on every tick spent in INIT.
     */
    private long snapTime;

    private Connection connection = new Connection();
    private SnapMatch match;
    private Player localPlayer;

    public SnapAiPlayer(Player[] players, int columns) {
        this.localPlayer = Player.findComputer(players);
        this.match = new SnapMatch(players, this.localPlayer, columns, this.connection, this);

        // start moves the match out of its null phase into INIT; SnapMatch.update does nothing
        // until then.
        this.match.start();
    }

    public void update() {
        if (this.match.isOver()) {
            return;
        }

        this.match.update();

        // Checked after match.update, so a phase change made during this tick is acted on at once.
        if (this.match.getPhase() == Phase.INIT) {
            this.snapCount = 0;
            this.snapTime = this.nextSnapTime();
        }

        if (this.match.getPhase() == Phase.PLAY) {
            for (int i = 0; i < this.match.getPlayCount(); i++) {
                Tile item = this.match.getPlayItem(i);
                // The timestamp compared below is the time the match recorded when it began
                // opening this item.
                if (item.getState() == 2 || item.getState() == 3 || item.getState() == 1) {
                    long delay = System.currentTimeMillis() - item.getTimestamp();
                    if (delay > this.snapTime) {
                        // If the item's icon is not on the computer's grid, this gives null, which
                        // canSelect rejects, so such items are never picked.
                        Tile gridItem = Tile.findByIcon(this.match.getPlayerItems(this.localPlayer), item.getIcon());
                        if (this.match.canSelect(this.localPlayer, gridItem)) {
                            this.match.selectItem(this.localPlayer, gridItem);
                            this.snapCount++;
                            this.snapTime = this.nextSnapTime();
                        }
                    }
                }
            }
        }

        if (this.match.getPhase() == Phase.REVEAL) {
            // Passing true also queues a READY message for the other side.
            this.match.setReady(this.localPlayer, true);
        }
    }

    @Override
    public void onPlayerPassed(Player player) {
    }

    @Override
    public void onItemSelected(Player player, Tile item) {
        LOG.info("AI itemSelected " + player.getName() + " " + item.getIcon());
    }

    @Override
    public void onPhaseChanged(Phase phase) {
        LOG.info("AI Phase " + this.match.getPhase());
    }

    /**
     * Text queued here is what SnapMatch.update reads as an incoming message.
     */
    public void receiveMessage(String message) {
        this.connection.enqueueIncoming(message);
    }

    public int nextSnapTime() {
        Player computer = Player.findComputer(this.match.getPlayers());
        // Example: skill 2 gives base 1750 - 500 = 1250 and variance 312, so the delay falls
        // between 1250 and 1561 ms. Each skill step cuts 250 ms from the base.
        int base = 1750 - computer.getSkill() * 250;
        int variance = base / 4;
        int value = base + (int)(Math.random() * variance);
        LOG.info("Set snap time #" + this.snapCount + " to " + value + " ms");
        return value;
    }

    @Override
    public void onOpponentWon() {
    }

    @Override
    public void onLocalWon() {

    }

    @Override
    public void onGameOver() {
        LOG.config("AI game over");
    }

    public String pollMessage() {
        return this.connection.pollOutgoing();
    }
}
