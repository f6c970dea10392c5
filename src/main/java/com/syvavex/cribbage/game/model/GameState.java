/*
 * Keeps the client-side state of a two-player cribbage table and turns server traffic into card
 * movements, scores and a status line. Moves, actions and deals arrive through onMoveRecieved,
 * onActionRecieved and onDealRecieved, and loadGame rebuilds everything from a colon-separated
 * snapshot. Each handler edits the shared piles map, the black and red scores and the per-pile
 * messages, then calls refreshStatusMessage. The phase is never stored: it is recomputed from how
 * many cards sit in the two hands and the center, so every handler's behavior depends on those
 * pile sizes being right. Local actions (crib drops, plays, score confirmations, continuing after
 * the show) go out through SendMessageHelper, and plain moves are also applied at once through the
 * same move handler, while position and score listeners hear about card motion and points as they
 * happen.
 */
package com.syvavex.cribbage.game.model;

import android.text.TextUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.data.network.PlayCommand;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.data.preferences.SettingPreferences;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.cribbage.Cribbage;
import com.syvavex.cribbage.CribbageApplication;
import com.syvavex.cribbage.model.Table;
import com.gcgames.cribbage.R;
import com.sebbia.utils.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.Nullable;

/**
 * Black is the local viewpoint and red the other seat: scores, colors and pile ownership are
 * expressed from black's side, while SOUTH and NORTH stand for dealer and pone seats rather than
 * for black or red.
 */
public class GameState extends BaseGameState {
    // Deal types received in onDealRecieved
    private static final int MOVE_DEAL = 2;
    /**
     * A MOVE_OPEN deal carries all shown cards in one string, which onDealRecieved splits into
     * thirds for south, north and center.
     */
    private static final int MOVE_OPEN = 4;
    /**
     * The starter jack bonus goes to DEALER, the crib (CENTER_CARDS during the show) is credited
     * to DEALER, and after the starter is turned up the turn goes to PONE.
     */
    public static final BaseGameState.TableSide DEALER = BaseGameState.TableSide.SOUTH;
    public static final BaseGameState.TableSide PONE = BaseGameState.TableSide.NORTH;
    /**
     * Each pile's char is the code used in the first two characters of a move string, for example
     * "SC" moves a card from SOUTH_CARDS to CENTER_CARDS; CRIB and DISCARD share a blank code.
     */
    public enum PileType {
        SOUTH_CARDS('S'), NORTH_CARDS('N'), CENTER_CARDS('C'), CRIB(' '), STOCK('P'), DISCARD(' ');
        public final char val;
        PileType(char appendix) { this.val = appendix; }
        /**
         * Searches in declaration order, so a blank char resolves to CRIB (it precedes DISCARD),
         * and a char that matches no pile yields null.
         */
        public static PileType fromVal(char appendix) {
            for (PileType t : values()) {
                if (t.val == appendix) {
                    return t;
                }
            }
            return null;
        }
    }
    /**
     * Not stored in any field; getPhase derives it from card counts on every call.
     */
    public enum Phase {
        DROP_TO_CRIB,
        PLAY,
        SHOW
    }

    /**
     * Starter card, set by a STOCK-to-CENTER move or by the snapshot in loadGame, and also pushed
     * onto the STOCK pile in both paths.
     */
    private Card firstCard;
    /**
     * Each score increase first copies the current total into these, so they hold the value from
     * just before the latest increase.
     */
    private int blackPlayerPreviousScore;
    private int redPlayerPreviousScore;
    /**
     * Running totals; getMyScore returns black's and getHisScore returns red's.
     */
    private int blackPlayerScore;
    private int redPlayerScore;
    /**
     * Undo moves made during the current drop step: sendMoveToServer increments it, onDealRecieved
     * and confirmCrib reset it to zero, and canUndo allows undo only while it is below five.
     */
    private int undoes;

    /**
     * Side that last skipped during play
     */
    private BaseGameState.TableSide skipper;
    /**
     * True while a manually scored play count awaits a SCORE action; it blocks canMove and keeps
     * the turn from passing in onMoveRecieved.
     */
    private boolean waitingForScore;
    /**
     * Set once the local side has sent CONTINUE after the show; START clears it, and confirmShow
     * uses it to send only once.
     */
    private boolean showConfirmed;
    /**
     * Set when the local side has sent both crib cards; START clears it and loadGame derives it
     * from the hand size.
     */
    private boolean cribConfirmed;
    /**
     * Manual-scoring confirmations of the show for each color; loadGame recounts the show only
     * when both are true.
     */
    private boolean blackConfirmedFinalScore;
    private boolean redConfirmedFinalScore;
    /**
     * Holds one Pile per PileType, all created in the constructor and never replaced, so getPile
     * returns a pile for every type.
     */
    private HashMap<PileType, Pile> piles = new HashMap<>();
    /**
     * Counts entered by the player per scored pile; -1 marks an unreadable snapshot field, and
     * getManualScore reports any negative entry as 0.
     */
    private HashMap<PileType, Integer> manualScore = new HashMap<>();
    /**
     * Text shown next to each scored pile (combination names, underscore or overscore notes, or
     * the NOTHING string), with lines joined by appendMessage.
     */
    private HashMap<PileType, String> messages = new HashMap<>();
    /**
     * Read once at construction; the data provider and send helper on the next lines are derived
     * from it, so these initializers must stay in this order.
     */
    private TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();
    private DataProvider dataProvider = client.getDataProvider();
    private SendMessageHelper sendMessageHelper = SendMessageHelper.Companion.getInstance(client);
    /**
     * Listeners are notified in insertion order; adding the same listener twice makes it get each
     * event twice.
     */
    private List<OnPositionListener> positionListeners = new LinkedList<OnPositionListener>();
    private List<OnScoreChangeListener> scoreListeners = new LinkedList<OnScoreChangeListener>();

    /**
     * Either may be null while a seat is empty; onPlayerJoined and onPlayerLeft fill and clear
     * them, and loadGame reassigns both.
     */
    @Nullable private Player blackPlayer;
    @Nullable private Player redPlayer;

    /**
     * Creates every pile first, then blanks the manual scores and messages for the three scored
     * piles so later map reads find entries.
     */
    public GameState(BaseTable table) {
        super(table);
        for (PileType pile : PileType.values()) {
            piles.put(pile, new Pile());
        }
        for (PileType pile : EnumSet.of(PileType.SOUTH_CARDS, PileType.NORTH_CARDS, PileType.CENTER_CARDS)) {
            manualScore.put(pile, 0);
            messages.put(pile, "");
        }

        // Assign player colors
        Player player = dataProvider.getCurrentPlayer();
        // A current player seated at seat 0 or seat 1 (matched by player id) becomes black; a
        // watcher, or no current player, falls back to seat 0 as black.
        if (player != null && table.getPlayer(0) != null && player.getPid() == table.getPlayer(0).getPid()) {
            blackPlayer = table.getPlayer(0);
            redPlayer = table.getPlayer(1);
        } else if (player != null && table.getPlayer(1) != null && player.getPid() == table.getPlayer(1).getPid()) {
            blackPlayer = table.getPlayer(1);
            redPlayer = table.getPlayer(0);
        } else {
            blackPlayer = table.getPlayer(0);
            redPlayer = table.getPlayer(1);
        }
    }

    /**
     * Narrows the base table to the cribbage Table; a different BaseTable subtype would throw
     * ClassCastException here.
     */
    @Override public Table getTable() {
        return (Table) table;
    }
    public String getString(int id) {
        return BaseApplication.getInstance().getString(id);
    }

    /* GENERIC */

    @Override public boolean isMyTurn() {
        if (!imPlaying()) return false;
        if (getPhase() == Phase.DROP_TO_CRIB) return ! cribConfirmed;
        if (getPhase() == Phase.PLAY) return currentTurn == getBlackPlayerSide();
        return false;
    }

    /**
     * Same rules as isMyTurn, except that a pending manual play count also blocks moving during
     * PLAY.
     */
    @Override public boolean canMove() {
        if (!imPlaying()) return false;
        if (getPhase() == Phase.DROP_TO_CRIB) return ! cribConfirmed;
        if (getPhase() == Phase.PLAY) return currentTurn == getBlackPlayerSide() && !isWaitingForScore();
        return false;
    }

    /**
     * Rejects a null or unknown card and any card that would push the center total past 31: a
     * total of 25 plus a card worth 7 gives 32 and is refused, while 25 plus 6 is allowed.
     */
    public boolean canDragCardToCenter(Card card) {
        return card != null
                && !card.isUnknown()
                && (piles.get(PileType.CENTER_CARDS).getCardsSum() + card.getRank().getValue() <= 31);
    }

    /**
     * The hand drops below the deal size only after a card has been dragged out of it, so undo is
     * offered only then, only before the crib is confirmed, and only while fewer than five undos
     * were made.
     */
    public boolean canUndo() {
        if (!imPlaying()) return false;
        return getPhase() == Phase.DROP_TO_CRIB && !cribConfirmed && getMyPile().size() < getTable().getDealSize() && undoes < 5;
    }

    /**
     * True while the hand still holds more than the kept count (deal size minus two), so with a
     * deal size of 6 a hand of 5 or 6 can still drop a card.
     */
    public boolean canDropToCrib() {
        if (!imPlaying()) return false;
        return getPhase() == Phase.DROP_TO_CRIB && !cribConfirmed && getMyPile().size() > getTable().getDealSize() - 2;
    }

    public Player getBlackPlayer() {
        return blackPlayer;
    }

    public Player getRedPlayer() {
        return redPlayer;
    }

    // SOUTH = dealer, NORTH = pone, even when we change sides
    private BaseGameState.TableSide getBlackPlayerSide() {
        // Uses a reference comparison with getDealer, which reads seat 1 of the table, so black
        // counts as dealer only when it is that same Player object.
        return blackPlayer == getDealer() ? BaseGameState.TableSide.SOUTH : BaseGameState.TableSide.NORTH;
    }
    private BaseGameState.TableSide getRedPlayerSide() {
        // Always the opposite of black's side, so black and red never share a side.
        return getBlackPlayerSide().reverse();
    }
    protected Color colorForSide(BaseGameState.TableSide side) {
        // Red is reported as Color.WHITE; the color is what the clock uses to look up elapsed time
        // for a side.
        return side == getBlackPlayerSide() ? Color.BLACK : Color.WHITE;
    }

    public Player getPlayer(Color color) {
        return color == Color.BLACK ? blackPlayer : redPlayer;
    }

    public int getScore(Color color) {
        // Color.BLACK returns black's score, and any other color returns red's.
        return color == Color.BLACK ? getMyScore() : getHisScore();
    }

    // Dealer is always south, pone is always north
    public Player getDealer() {
        // Reads the table on every call, so dealer and pone follow any change of seating without
        // local state.
        return getTable().getPlayer(1);
    }

    public Player getPone() {
        return getTable().getPlayer(0);
    }

    @Override public Color getMyColor() {
        // The local viewpoint is always black, whatever seat the player holds.
        return Color.BLACK;
    }

    @Override protected void refreshStatusMessage() {
        // Starts empty, so when no game is in progress setStatusMessage receives an empty status.
        String status = "";
        if (isGameInProgress()) {
            Phase phase = getPhase();
            if (phase == Phase.DROP_TO_CRIB) {
                if (imWatching()) {
                    status = getString(R.string.WATCHER_WAIT_FOR_CRIB);
                } else {
                    // Chooses between two wordings depending on whether black is the dealer.
                    String opp = (getBlackPlayerSide() == DEALER) ? getString(R.string.PLAY_INIT_YOUR) : getString(R.string.PLAY_INIT_OPPONENT);
                    if (cribConfirmed) {
                        status = getString(R.string.WAIT);
                    } else {
                        // Counts cards still above the kept count: with a deal size of 6, a hand
                        // of 6 gives 2, a hand of 5 gives 1 and a hand of 4 gives 0.
                        int dragged = getMyPile().size() - (getTable().getDealSize() - 2);
                        // The undo wording needs both canUndo and the user's undo setting.
                        boolean canUndo = canUndo() && SettingPreferences.Companion.getInstance().getAllowUndo();
                        if (dragged == 0) {
                            status = (!canUndo) ? getString(R.string.WAIT) : String.format(getString(R.string.PLAY_INIT2_s), opp);
                        } else if (dragged == 1) {
                            if (!canUndo)
                                status = String.format(getString(R.string.PLAY_INIT1_s_NO_UNDO), opp);
                            else
                                status = String.format(getString(R.string.PLAY_INIT1_s), opp);
                        } else {
                            status = String.format(getString(R.string.PLAY_INIT_s), opp);
                        }
                    }
                }
            } else if (phase == Phase.SHOW) {
                if (imWatching()) {
                    if (getTable().isManualScoring() && (!blackConfirmedFinalScore || !redConfirmedFinalScore))
                        status = getString(R.string.WATCHER_WAIT_FOR_SCORE);
                    else
                        status = getString(R.string.WATCHER_WAIT_FOR_CONTINUE);
                } else {
                    // With manual scoring, the prompt differs for dealer and pone until black
                    // confirms, and then waits on red; without manual scoring, or once both
                    // confirm, it turns to continuing.
                    if (getTable().isManualScoring() && !blackConfirmedFinalScore) {
                        if (getDealer() == getBlackPlayer())
                            status = getString(R.string.CONF_SCO);
                        else
                            status = getString(R.string.CONF_SC);
                    } else if (getTable().isManualScoring() && blackConfirmedFinalScore && !redConfirmedFinalScore) {
                        status = getString(R.string.WCONF_SC);
                    } else {
                        status = showConfirmed ? getString(R.string.WAIT_FOR_CONTINUE) : getString(R.string.CONTINUE);
                    }
                }
            } else if (phase == Phase.PLAY) {
                if (imWatching()) {
                    // Watchers see the current player's name, or an empty name if that seat is
                    // empty.
                    Player currentPlayer = (getBlackPlayerSide() == currentTurn) ? blackPlayer : redPlayer;
                    status = String.format(getString(R.string.WAIT_WATCHER),
                            (currentPlayer != null) ? currentPlayer.getName() : "");
                } else {
                    if (currentTurn == getBlackPlayerSide()) {
                        // A pending manual count changes the prompt for both the mover and the
                        // waiting side.
                        if (getTable().isManualScoring() && waitingForScore)
                            status = getString(R.string.CONF_SC_GAME);
                        else
                            status = getString(R.string.PLAY);
                    } else {
                        if (getTable().isManualScoring() && waitingForScore)
                            status = getString(R.string.WCONF_SC);
                        else
                            status = getString(R.string.WAIT);
                    }
                }
            }
        }
        setStatusMessage(status);
    }

    /**
     * Rebuilds the whole state from a snapshot: clears sides, previous scores, players, piles,
     * messages and starter, then reads the status fields by position; the scores array is not
     * used, and totals come from fields 2 and 4.
     */
    @Override
    public void loadGame(byte gameStatus, byte active, int[] scores, String status) {
        Log.i("Load game: status: " + gameStatus + ", turn: " + active + ", moves: " + status);

        mySide = myOp = null;
        blackPlayerPreviousScore = redPlayerPreviousScore = 0;

        blackPlayer = redPlayer = null;
        for (Pile pile : piles.values())
            pile.clear();
        clearMessages();
        firstCard = null;

        List<Card> blackCards = null;
        // The switch index is the field position, and later fields depend on earlier ones: the
        // score fields need black's side from field 0, and the discard field needs the card list
        // from field 12.
        StringTokenizer tokenizer = new StringTokenizer(status, ":");
        int token = 0;
        parsing:
        while (tokenizer.hasMoreTokens()) {
            try {
                switch (token) {
                    // MY SIDE
                    case 0:
                        int mySideValue = Integer.parseInt(tokenizer.nextToken());
                        // A value of 0 means SOUTH and 1 means NORTH; any other value leaves no
                        // side, and black then falls back to seat 0.
                        switch (mySideValue) {
                            case 0:
                                mySide = BaseGameState.TableSide.SOUTH;
                                break;
                            case 1:
                                mySide = BaseGameState.TableSide.NORTH;
                                break;
                            default:
                                mySide = null;
                        }
                        if (mySide != null) {
                            myOp = mySide.reverse();
                            // In this mapping SOUTH corresponds to seat 0 and NORTH to seat 1.
                            blackPlayer = table.getPlayer((mySide == BaseGameState.TableSide.SOUTH ? 0 : 1));
                            redPlayer = table.getPlayer((myOp == BaseGameState.TableSide.SOUTH ? 0 : 1));
                        } else {
                            blackPlayer = table.getPlayer(0);
                            redPlayer = table.getPlayer(1);
                        }
                        break;
                    // PHASE
                    case 1:
                        int phase = Integer.parseInt(tokenizer.nextToken());
                        Log.d("Game is in phase: " + phase);
                        // Only phase values 5 and 6 have an effect here, and they restore the
                        // waiting-for-score flag.
                        if (phase == 5 || phase == 6) {
                            waitingForScore = true;
                        }
                        break;
                    // SOUTH SCORE
                    case 2:
                        // Scores are stored per seat side and routed to black or red by black's
                        // side, which depends on the players set from field 0.
                        if (getBlackPlayerSide() == BaseGameState.TableSide.SOUTH)
                            blackPlayerScore = Integer.parseInt(tokenizer.nextToken());
                        else
                            redPlayerScore = Integer.parseInt(tokenizer.nextToken());
                        break;
                    // SOUTH CARDS
                    case 3:
                        // Hands and center are replaced wholesale from the parsed lists, and their
                        // sizes then decide getPhase.
                        piles.get(PileType.SOUTH_CARDS).replaceAll(Card.parseCards(tokenizer.nextToken()));
                        break;
                    // NORTH SCORE
                    case 4:
                        if (getBlackPlayerSide() == BaseGameState.TableSide.NORTH)
                            blackPlayerScore = Integer.parseInt(tokenizer.nextToken());
                        else
                            redPlayerScore = Integer.parseInt(tokenizer.nextToken());
                        break;
                    // NORTH CARDS
                    case 5:
                        piles.get(PileType.NORTH_CARDS).replaceAll(Card.parseCards(tokenizer.nextToken()));
                        break;
                    // CENTER CARDS
                    case 6:
                        piles.get(PileType.CENTER_CARDS).replaceAll(Card.parseCards(tokenizer.nextToken()));
                        break;
                    // FIRST CARD
                    case 7:
                        String first = tokenizer.nextToken().trim();
                        // A blank or whitespace-only field means no starter is known yet.
                        if (!TextUtils.isEmpty(first))
                            firstCard = Card.fromString(first);
                        break;
                    // LAST SKIPPER
                    case 8:
                        skipper = BaseGameState.TableSide.fromString(tokenizer.nextToken());
                        break;
                    // SOUTH MANUAL SCORE
                    case 9:
                        try {
                            // Values below -1 are clamped to -1; a non-negative south entry marks
                            // the dealer's final score as confirmed, credited to black if black is
                            // the dealer, otherwise to red.
                            int black = Math.max(-1, Integer.parseInt(tokenizer.nextToken()));
                            manualScore.put(PileType.SOUTH_CARDS, black);

                            if (black >= 0) {
                                if (Player.Companion.equal(getBlackPlayer(), getDealer()))
                                    blackConfirmedFinalScore = true;
                                else
                                    redConfirmedFinalScore = true;
                            }
                        } catch (NumberFormatException e) {
                            // An unreadable value is stored as -1 and leaves both confirmation
                            // flags unchanged.
                            manualScore.put(PileType.SOUTH_CARDS, -1);
                        }
                        break;
                    // NORTH MANUAL SCORE
                    case 10:
                        try {
                            // Same handling as the south field, but the north entry confirms the
                            // pone's final score.
                            int red = Math.max(-1, Integer.parseInt(tokenizer.nextToken()));
                            manualScore.put(PileType.NORTH_CARDS, red);
                            if (red >= 0) {
                                if (Player.Companion.equal(getBlackPlayer(), getPone()))
                                    blackConfirmedFinalScore = true;
                                else
                                    redConfirmedFinalScore = true;
                            }
                        } catch (NumberFormatException e) {
                            manualScore.put(PileType.NORTH_CARDS, -1);
                        }
                        break;
                    // CRIB MANUAL SCORE
                    case 11:
                        try {
                            manualScore.put(PileType.CENTER_CARDS, Math.max(-1, Integer.parseInt(tokenizer.nextToken())));
                        } catch (NumberFormatException e) {
                            manualScore.put(PileType.CENTER_CARDS, -1);
                        }
                        break;
                    // BLACK CARDS
                    case 12:
                        // Must be read before field 13, which tags discarded cards by whether they
                        // appear in this list.
                        blackCards = Card.parseCards(tokenizer.nextToken());
                        break;
                    // DISCARD
                    case 13:
                        Pile discardPile = piles.get(PileType.DISCARD);
                        for (Card card : Card.parseCards(tokenizer.nextToken())) {
                            // Only open cards enter the discard pile, each tagged BLACK if it
                            // appears among black's cards and RED otherwise.
                            if (card.isOpen()) {
                                Side col = blackCards.contains(card) ? Side.BLACK : Side.RED;
                                card.setTag(col);
                                discardPile.add(card);
                            }
                        }
                        break;
                    // Any further tokens are ignored
                    default:
                        break parsing;
                }
            } catch (Exception e) {
                // Any other failure in a field aborts the whole load with the full status text in
                // the message; only the manual-score fields recover from a bad number.
                throw new RuntimeException("Cannot parse" + status, e);
            }
            token++;
        }
        // An active value of 0 gives NORTH the turn and any other value gives SOUTH; the
        // setCurrentTurn override may still move it away from an empty hand.
        setCurrentTurn((active == 0) ? TableSide.NORTH : TableSide.SOUTH);

        // Restore the crib and the starter card unless both hands are already open for the show
        boolean shouldAddMissingCard = piles.get(PileType.SOUTH_CARDS).size() != getTable().getGameType().getCardsInHand() - 1
                || !piles.get(PileType.SOUTH_CARDS).isOpen()
                || piles.get(PileType.NORTH_CARDS).size() != getTable().getGameType().getCardsInHand() - 1
                || !piles.get(PileType.NORTH_CARDS).isOpen();
        // The condition is false only when each hand holds exactly cardsInHand minus one cards and
        // is open; otherwise, if a starter was read, four new Card objects go into the crib and
        // the starter goes onto the stock.
        if (shouldAddMissingCard) {
            if (firstCard != null) {
                for (int i = 0; i < 4; i++) {
                    piles.get(PileType.CRIB).add(new Card());
                }
                piles.get(PileType.STOCK).add(firstCard);
            }
        }

        // The show is recounted only when it can be final (automatic scoring, or both manual
        // confirmations read above); fromServer=true records only the messages, because the loaded
        // totals already include those points.
        if (getPhase() == Phase.SHOW &&
                (!getTable().isManualScoring() || (redConfirmedFinalScore && blackConfirmedFinalScore))) {
            calculateShowScores(true);
        }
        if (getPhase() == Phase.SHOW) {
            setCurrentTurn(getBlackPlayerSide(), true);
        }

        // During the drop the crib counts as confirmed exactly when the local hand is down to the
        // kept size.
        if (getPhase() == Phase.DROP_TO_CRIB)
            cribConfirmed = (getMyPile().size() == (getTable().getDealSize() - 2));

        // With five or more cards left in the local hand during the drop, black is given the turn.
        if (getPhase() == Phase.DROP_TO_CRIB && getMyPile().getCards().size() >= 5)
            setCurrentTurn(getBlackPlayerSide());

        // All game states
        setGameInProgress(true);
        setRoundInProgress(true);
        // Listeners are told the game has started every time a snapshot is loaded, not only at the
        // first start.
        for (OnGameStateChangedListener listener : listeners)
            listener.onGameStarted();

        refreshStatusMessage();
        Log.v(this.toString());
    }

    /**
     * Sends the move to the server and applies it locally
     *
     * @param card card to be played
     */
    public void sendMoveToServer(Card card, boolean undo) {
        // A play is written as own pile code then 'C', and an undo as 'C' then own pile code,
        // followed by the card text, so an undo moves a card from the center back to the local
        // hand.
        StringBuilder sb = new StringBuilder();
        if (undo) {
            undoes++;
            sb.append('C');
            sb.append(getBlackPlayerSide() == BaseGameState.TableSide.SOUTH ? 'S' : 'N');
        } else {
            sb.append(getBlackPlayerSide() == BaseGameState.TableSide.SOUTH ? 'S' : 'N');
            sb.append('C');
        }
        // During the drop the text of a new Card is sent instead of the real card; the real cards
        // are sent later by confirmCrib.
        if (getPhase() == Phase.DROP_TO_CRIB)
            sb.append(new Card().toString());
        else
            sb.append(card.toString());

        String theMove = sb.toString();
        sendMessageHelper.sendMove(theMove, table.getTid(), clock.getElapsedTime(colorForSide(getBlackPlayerSide())));
        // Any "##" in the sent text is replaced by the real card before the local handler parses
        // characters 2 and 3 as the card; animate=false keeps onCardMoved from firing for this
        // local move.
        onMoveRecieved(me, theMove.replace("##", card.toString()), false);
    }

    public void confirmScore(int score) {
        Log.d("Confirming score: " + score);
        StringBuilder sb = new StringBuilder();
        // The payload is score:-1:score, and the SCORE handler during PLAY reads the third field
        // as the count.
        sb.append(score).append(':').append(-1).append(':').append(score);
        sendMessageHelper.sendCommand(getBlackPlayer().getPid(), getTable().getTid(), BaseGameState.Action.SCORE.value, sb.toString());
        // The pending flag and all three manual entries are cleared locally, before any SCORE
        // action comes back.
        waitingForScore = false;
        manualScore.put(PileType.SOUTH_CARDS, 0);
        manualScore.put(PileType.NORTH_CARDS, 0);
        manualScore.put(PileType.CENTER_CARDS, 0);
    }

    public boolean shouldConfirmFinalScore() {
        // Only black's confirmation is checked, since black is the local side.
        return !blackConfirmedFinalScore;
    }
    public void confirmFinalScore() {
        StringBuilder sb = new StringBuilder();
        // Sends the local pile's manual entry, then -1, then the crib entry if black is the dealer
        // or 0 otherwise; black is then marked as confirmed without waiting for a reply.
        sb.append(manualScore.get(getMyPileType())).append(':')
                .append(-1).append(':')
                .append(getBlackPlayer() == getDealer() ? manualScore.get(PileType.CENTER_CARDS) : 0);
        sendMessageHelper.sendCommand(getBlackPlayer().getPid(), getTable().getTid(), BaseGameState.Action.SCORE.value, sb.toString());
        blackConfirmedFinalScore = true;
    }

    public void confirmCrib(Card thisCard, Card otherCard) {
        // Resets the undo count and marks the crib confirmed; if black holds the turn it passes to
        // red, so isMyTurn and canMove turn false at once.
        undoes = 0;
        cribConfirmed = true;
        if (currentTurn == getBlackPlayerSide()) {
            setCurrentTurn(getRedPlayerSide(), true);
        }
        String mySide = getBlackPlayerSide() == BaseGameState.TableSide.SOUTH ? "S" : "N";
        // Each crib card goes out as its own move from the local pile to the center with the real
        // card; these moves are not applied locally here.
        sendMessageHelper.sendMove(mySide + "C" + thisCard.toString(), table.getTid(), clock.getElapsedTime(colorForSide(getBlackPlayerSide())));
        sendMessageHelper.sendMove(mySide + "C" + otherCard.toString(), table.getTid(), clock.getElapsedTime(colorForSide(getBlackPlayerSide())));
        refreshStatusMessage();
    }

    public void confirmShow() {
        // A second call only logs a warning, so CONTINUE is sent at most once per round until
        // START clears the flag.
        if (!showConfirmed) {
            Log.d("Sending confirm show");
            showConfirmed = true;
            if (currentTurn == getBlackPlayerSide())
                setCurrentTurn(getRedPlayerSide(), true);
            sendMessageHelper.sendPlay(PlayCommand.CONTINUE, me.getPid(), table.getTid());
            refreshStatusMessage();
        } else {
            Log.w("Aborting confirm show - already sent");
        }
    }

    @Override public void onMoveRecieved(Player player, String rawMove) {
        // The base class handles the move first; the local filtering follows.
        super.onMoveRecieved(player, rawMove);
        Log.i("Move recieved: " + player.getName() + " rawMove: " + rawMove);
        // Own moves were already applied by sendMoveToServer, so only own moves whose code starts
        // with 'P' (the stock, as in the starter turn-up) are applied from the server.
        if (player.getPid() == me.getPid() && !rawMove.startsWith("P")) {
            // If it is own move, do not do anything, just wait for drop
        } else {
            onMoveRecieved(player, rawMove, true);
        }
    }

    /**
     * Handles the move recieved. This code should be able to handle both
     * own moves (when we confirm them)
     * and opponent moves
     *
     * @param player  player who made the move
     * @param rawMove move as sent by the server
     * @param animate whether to invoke onCardMoved for gui
     */
    public void onMoveRecieved(Player player, String rawMove, boolean animate) {
        // The move string is the from-pile code, the to-pile code and a two-character card; the
        // card is tagged BLACK only if the player is the same object as blackPlayer.
        SoundEngine.getInstance().playSound(SoundEngine.Sound.MOVE,
                player.getPid() == me.getPid() ? SoundEngine.Category.YOUR_MOVE : SoundEngine.Category.OPP_MOVE);

        PileType from = PileType.fromVal(rawMove.charAt(0));
        PileType to = PileType.fromVal(rawMove.charAt(1));
        Card card = Card.fromString(rawMove.substring(2, 4));
        if (player == blackPlayer)
            card.setTag(Side.BLACK);
        else
            card.setTag(Side.RED);

        // Turning up the starter ends the drop: the center cards go to the crib and the opponent's
        // hand is trimmed, so with a deal size of 6 the counted cards fall from 12 to 8 and
        // getPhase reports PLAY.
        if (from == PileType.STOCK && to == PileType.CENTER_CARDS) {
            firstCard = card;
            piles.get(PileType.STOCK).add(firstCard);
            setCurrentTurn(PONE);
            Pile center = piles.get(PileType.CENTER_CARDS);
            Pile crib = piles.get(PileType.CRIB);
            while (center.size() > 0)
                crib.add(center.popLast());
            // Any cards the opponent's hand holds beyond deal size minus two are popped into the
            // crib, keeping the card count consistent with getPhase.
            while (getHisPile().getCards().size() > (getTable().getDealSize() - 2)) {
                Log.w("Substracting extra cards from our opponent");
                crib.add(getHisPile().popLast());
            }
            if (animate)
                for (OnPositionListener listener : positionListeners)
                    listener.onFirstCardRecieved(firstCard);

            clearMessages();

            // A jack as starter gives the dealer two points at once.
            if (firstCard.getRank().equals(Card.Rank.JACK))
                increaseScore(DEALER, PlayCombination.TWO_FOR_THE_JACK, 2);
        } else if (to == PileType.CENTER_CARDS || to == PileType.SOUTH_CARDS || to == PileType.NORTH_CARDS) {
            clearMessages();

            // Ignore opponent drops to the crib once the opponent has only the cards left to keep
            if (getPhase() == Phase.DROP_TO_CRIB && from == getHisPileType() && to == PileType.CENTER_CARDS) {
                if (getHisPile().getCards().size() == (getTable().getDealSize() - 2)) {
                    Log.w("Aborting opponent drag to crib: opponent has too few cards already");
                    return;
                }
            }

            // The real card is removed if present, otherwise one default Card, which is how a
            // face-down opponent card leaves a hand; if neither is found the state is reported,
            // the table is reset and a reconnect is started.
            if (!piles.get(from).remove(card) && !piles.get(from).remove(new Card())) {
                BaseApplication.getInstance().sendCrashEvent("Card " + rawMove + " not found in pile " + piles.get(from).toString());
                table.resetGameState();

                BaseApplication.getInstance().getConnectManager().attemptToReconnect();
            }
            piles.get(to).add(card);

            // Scoring for PLAY phase only
            if (getPhase() == Phase.PLAY) {
                // During PLAY a card may go only to the center, and any other target throws.
                if (to != PileType.CENTER_CARDS) {
                    throw new InvalidParameterException("Impossible move: " + getPhase() + " "
                            + rawMove + " " + from + " " + to + " " + card);
                } else if (getTable().isManualScoring() && getPile(PileType.CENTER_CARDS).size() > 1) {
                    waitingForScore = true;
                } else {
                    boolean awarded = false;
                    // Every combination is checked, and each positive score goes to currentTurn,
                    // which has not passed yet and so is the player of this card.
                    for (PlayCombination combination : PlayCombination.values()) {
                        int sc = combination.getScore(piles.get(PileType.CENTER_CARDS));
                        if (sc > 0) {
                            increaseScore(currentTurn, combination, sc);
                            awarded = true;
                        }
                    }
                    // No points and no total of 31 shows NOTHING for the mover; otherwise the info
                    // sound plays.
                    if (!awarded && piles.get(PileType.CENTER_CARDS).getCardsSum() != 31) {
                        messages.put(currentTurn == BaseGameState.TableSide.SOUTH ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS, getString(R.string.NOTHING));
                    } else {
                        SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO,
                                player.getPid() == me.getPid() ? SoundEngine.Category.YOUR_MOVE : SoundEngine.Category.OPP_MOVE);
                    }
                    // In six-card games the last card is scored as soon as both hands are empty
                    int handCardsLeft = piles.get(PileType.SOUTH_CARDS).size() + piles.get(PileType.NORTH_CARDS).size();
                    // In other game types the last point comes from the NEXT action or from the
                    // open deal.
                    if ((Cribbage.GameType.SIX_CARD == getTable().getGameType()) && (0 == handCardsLeft)) {
                        awardPointsForLast();
                    }
                }
            }
            if (animate) {
                for (OnPositionListener listener : positionListeners) {
                    listener.onCardMoved(from, to, card);
                }
            }
            // The turn passes only outside the drop and while no manual count is pending;
            // setCurrentTurn may still redirect it to the side that has cards.
            if (waitingForScore || (getPhase() == Phase.DROP_TO_CRIB))
                ; // pass
            else
                setCurrentTurn(currentTurn.reverse());
        }
        refreshStatusMessage();
        Log.v(this.toString());
    }

    private void awardPointsForLast() {
        // Logs the same choice of side that is computed below.
        Log.i("Awarding last point: skipper: " + skipper + " current turn: " + currentTurn + " awarding: " + (skipper == null ? currentTurn : skipper.reverse()));
        // The point goes to currentTurn when both hands are empty or nobody has skipped, otherwise
        // to the side opposite the last skipper; callers run this before the turn passes because
        // currentTurn is read.
        BaseGameState.TableSide skipSide =
                (((piles.get(PileType.SOUTH_CARDS).size() + piles.get(PileType.NORTH_CARDS).size()) == 0) || (null == skipper))?
                        currentTurn : skipper.reverse();
        // Gives 2 points when the center totals 31 and 1 point otherwise, never both.
        if (piles.get(PileType.CENTER_CARDS).getCardsSum() == 31) {
            increaseScore(skipSide, PlayCombination.THIRTY_ONE_FOR_TWO, 2);
        } else {
            increaseScore(skipSide, PlayCombination.ONE_FOR_THE_LAST, 1);
        }
    }

    @Override public void onActionRecieved(Player player, BaseGameState.Action action, byte[] data) {
        // The base class handles the action first; only the cases below change cribbage state.
        super.onActionRecieved(player, action, data);
        Log.d("Action recieved: " + action);
        switch (action) {
            // Prepare for new match start
            case TRNID:
                // A new match resets both current and previous totals to zero.
                redPlayerPreviousScore = 0;
                redPlayerScore = 0;
                blackPlayerPreviousScore = 0;
                blackPlayerScore = 0;
                dataProvider.showMessage(getTable().getMatchStringLong(), -2, 0);
                break;
            // Prepare for new round start
            case START:
                // Resets the round flags and every pile, then fills both hands from a fixed string
                // whose length depends on the game type.
                waitingForOpponentToStart = false;
                waitingForScore = false;
                cribConfirmed = false;
                showConfirmed = false;
                clearMessages();
                for (Pile pile : piles.values())
                    pile.clear();
                String cards = (getTable().getGameType() == Cribbage.GameType.FIVE_CARD) ? "##########" : "############";
                piles.get(PileType.SOUTH_CARDS).replaceAll(Card.parseCards(cards));
                piles.get(PileType.NORTH_CARDS).replaceAll(Card.parseCards(cards));

                // The black player acts first in the new round
                setCurrentTurn(getBlackPlayerSide(), true);
                for (OnPositionListener listener : positionListeners)
                    listener.onNewRound();
                break;
            case START_PRESSED:
                // Resends START only when the other player pressed start while this side was still
                // waiting; clearing the flag first means it is resent once.
                if (player.getPid() != me.getPid() && waitingForOpponentToStart) {
                    Log.e("RESENDING THE START!");
                    waitingForOpponentToStart = false;
                    sendMessageHelper.sendPlay(PlayCommand.START, me.getPid(), table.getTid());
                }
                break;
            case SKIP:
                // Records the skipper (seat 0 is the pone, NORTH) so awardPointsForLast can give
                // the last point to the other side.
                skipper = player.getSeat(table) == 0 ? BaseGameState.TableSide.NORTH : BaseGameState.TableSide.SOUTH;
                // After a skip the turn passes, and setCurrentTurn keeps it with whoever still has
                // cards.
                setCurrentTurn(currentTurn.reverse());
                refreshStatusMessage();
                break;
            // Score the last card and move the center cards away
            case NEXT:
                // Only automatic scoring awards the last point here, and only while a hand still
                // has cards; with both hands empty that point is handled on the move, SCORE or
                // open-deal paths.
                if (!getTable().isManualScoring() && (0 < (piles.get(PileType.SOUTH_CARDS).size() + piles.get(PileType.NORTH_CARDS).size()))) {
                    awardPointsForLast();
                }
                // Center cards are cleared onto the STOCK pile, not DISCARD, before the turn
                // passes.
                Pile center = piles.get(PileType.CENTER_CARDS);
                Pile deck = piles.get(PileType.STOCK);
                while (center.size() > 0) {
                    deck.add(center.popLast());
                }
                setCurrentTurn(currentTurn.reverse());
                refreshStatusMessage();
                for (OnPositionListener listener : positionListeners) {
                    listener.onCenterCardsDiscard();
                }
                break;
            case SCORE:
                // SCORE message can refer to:
                // 1) Scoring during PLAY
                // 2) Scoring during SHOW
                if (getPhase() == Phase.PLAY) {
                    int manual = 0;
                    try {
                        // The data is expected as score:-1:score as built by confirmScore, and the
                        // third field is the count; a malformed payload throws.
                        String[] scoreDat = new String(data).split(":");
                        manual = Integer.parseInt(scoreDat[2]);
                        Log.d("Got selected score: " + manual);
                    } catch (Exception e) {
                        throw new RuntimeException("Cannot parse data " + new String(data));
                    }
                    int blackPlayerExpectedScore = 0;
                    int redPlayerExpectedScore = 0;
                    boolean someCombination = false;
                    int possibleScore = 0;
                    // Combinations are recorded here only as messages (silent); points are settled
                    // by comparing the entered count with the correct total.
                    for (PlayCombination combination : PlayCombination.values()) {
                        final int s = combination.getScore(piles.get(PileType.CENTER_CARDS));
                        // Only the message is recorded here; the score is settled below
                        if (s > 0) {
                            possibleScore += s;
                            increaseScore(
                                    currentTurn == BaseGameState.TableSide.SOUTH ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS,
                                    combination,
                                    null,
                                    s,
                                    true);
                            someCombination = true;
                        }
                    }
                    // A center total of 31 adds two to the correct total on top of the
                    // combinations.
                    if (piles.get(PileType.CENTER_CARDS).getCardsSum() == 31) {
                        possibleScore += 2;
                        someCombination = true;
                    }
                    // Worked example with a correct total of 4: entering 4 gives the mover 4;
                    // entering 3 gives the mover 3 and an underscore note of 1; entering 6 gives
                    // the mover 4, the opponent 2 and an overscore note of 2.
                    if (manual == possibleScore) {
                        if (currentTurn != getBlackPlayerSide())
                            redPlayerExpectedScore += manual;
                        else
                            blackPlayerExpectedScore += manual;
                    } else if (manual < possibleScore) {
                        final PileType curPile = (currentTurn == getBlackPlayerSide()) ? getMyPileType() : getHisPileType();
                        if (currentTurn == getBlackPlayerSide())
                            blackPlayerExpectedScore += manual;
                        else
                            redPlayerExpectedScore += manual;
                        appendMessage(curPile, String.format("%s %d", getString(R.string.UNDERSCORE), (possibleScore - manual)));
                    } else if (manual > possibleScore) {
                        final PileType curPile = (currentTurn == getBlackPlayerSide()) ? getMyPileType() : getHisPileType();
                        if (currentTurn == getBlackPlayerSide()) {
                            blackPlayerExpectedScore += possibleScore;
                            redPlayerExpectedScore += manual - possibleScore;
                        } else {
                            blackPlayerExpectedScore += manual - possibleScore;
                            redPlayerExpectedScore += possibleScore;
                        }
                        appendMessage(curPile, String.format("%s %d", getString(R.string.OVERSCORE), (manual - possibleScore)));
                    }

                    // Each side's total and its listeners change only when that side gains points.
                    if (blackPlayerExpectedScore > 0) {
                        blackPlayerPreviousScore = blackPlayerScore;
                        blackPlayerScore += blackPlayerExpectedScore;
                        for (OnScoreChangeListener listener : scoreListeners) {
                            listener.onScoreDuringPlay(Side.BLACK, null, blackPlayerExpectedScore);
                        }
                    }
                    if (redPlayerExpectedScore > 0) {
                        redPlayerPreviousScore = redPlayerScore;
                        redPlayerScore += redPlayerExpectedScore;
                        for (OnScoreChangeListener listener : scoreListeners) {
                            listener.onScoreDuringPlay(Side.RED, null, redPlayerExpectedScore);
                        }
                    }
                    // NOTHING is shown only when the correct total was 0, no combination was found
                    // and the entry was also 0.
                    if ((possibleScore != 0 || someCombination) || (manual != possibleScore)) {
                        SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO,
                                player.getPid() == me.getPid() ? SoundEngine.Category.YOUR_MOVE : SoundEngine.Category.OPP_MOVE);
                    } else {
                        messages.put(currentTurn == BaseGameState.TableSide.SOUTH ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS, getString(R.string.NOTHING));
                    }
                    if (piles.get(PileType.SOUTH_CARDS).size() + piles.get(PileType.NORTH_CARDS).size() == 0
                            && getPile(PileType.CENTER_CARDS).getCardsSum() != 31) {
                        // If 31 was achieved, then "one for the last" simply does not exist
                        increaseScore(currentTurn, PlayCombination.ONE_FOR_THE_LAST, 1);
                    }
                    // The pending flag clears before listeners run, so they see canMove unblocked.
                    waitingForScore = false;
                    for (OnScoreChangeListener listener : scoreListeners)
                        listener.onScoreCountingComplete((currentTurn == getBlackPlayerSide()) ? Side.BLACK : Side.RED);
                    // The count completes the play step held by waitingForScore, so the turn now
                    // passes.
                    setCurrentTurn(currentTurn.reverse());
                } else if (getPhase() == Phase.SHOW) {
                    // Fields are the south, north and crib counts; each pile is checked against
                    // its correct show total, the north hand for the pone's color and the south
                    // hand and crib for the dealer's color.
                    String[] scoreDat = new String(data).split(":");
                    int south = Integer.parseInt(scoreDat[0]);
                    int north = Integer.parseInt(scoreDat[1]);
                    int crib = Integer.parseInt(scoreDat[2]);
                    Log.d("Got end of game sore: south: " + south + " north: " + north + " crib: " + crib);
                    calculatePileScore((getBlackPlayer() == getPone()) ? Side.BLACK : Side.RED,
                            PileType.NORTH_CARDS, piles.get(PileType.NORTH_CARDS), north);
                    calculatePileScore((getBlackPlayer() == getDealer()) ? Side.BLACK : Side.RED,
                            PileType.SOUTH_CARDS, piles.get(PileType.SOUTH_CARDS), south);
                    calculatePileScore((getBlackPlayer() == getDealer()) ? Side.BLACK : Side.RED,
                            PileType.CENTER_CARDS, piles.get(PileType.CENTER_CARDS), crib);
                    // Both final scores are settled now
                    blackConfirmedFinalScore = redConfirmedFinalScore = true;
                    for (OnScoreChangeListener listener : scoreListeners)
                        listener.onScoreCountingComplete(Side.BLACK);
                    setCurrentTurn(getBlackPlayerSide());
                }
                refreshStatusMessage();
                break;
            case BOGUS:
                // Marks only red's final score as confirmed.
                redConfirmedFinalScore = true;
                break;
        }
        Log.v(this.toString());
    }

    /**
     * Records the show combinations as messages, then settles points like the play-phase manual
     * count: with a correct total of 8, entering 8 gives the counting side 8, entering 6 gives 6
     * with an underscore note of 2, and entering 10 gives 8 plus 2 to the other side with an
     * overscore note of 2.
     */
    private void calculatePileScore(Side counting, PileType pt, Pile pile, int manual) {
        Log.d("Calculating pile score for " + counting + " " + pt + " " + pile.getCards() + " manual score: " + manual);
        int possibleScore = 0;
        boolean someCombinationPresent = false;
        for (ShowCombination combination : ShowCombination.values()) {
            final int s = combination.getScore(pile, pt);
            if (s > 0) {
                increaseScore(pt, null, combination, s, true);
                possibleScore += s;
                someCombinationPresent = true;
            }
        }
        int black = 0, red = 0;
        // Underscored points are lost; overscored points go to the opponent
        if (possibleScore == manual) {
            if (counting == Side.BLACK)
                black = possibleScore;
            else
                red = possibleScore;
        } else if (possibleScore > manual) {
            if (counting == Side.BLACK)
                black = manual;
            else
                red = manual;
            appendMessage(pt, String.format("%s %d", getString(R.string.UNDERSCORE), (possibleScore - manual)));
        } else if (possibleScore < manual) {
            if (counting == Side.BLACK) {
                black = possibleScore;
                red = manual - possibleScore;
            } else {
                black = manual - possibleScore;
                red = possibleScore;
            }
            appendMessage(pt, String.format("%s %d", getString(R.string.OVERSCORE), (manual - possibleScore)));
        }
        Log.d("Adding " + black + " to black as a result of calculation for pile " + pt);
        Log.d("Adding " + red + " to red as a result of calculation for pile " + pt);
        if (black > 0) {
            blackPlayerPreviousScore = blackPlayerScore;
            blackPlayerScore += black;
            for (OnScoreChangeListener listener : scoreListeners)
                listener.onScoreDuringPlay(Side.BLACK, null, black);
        }
        if (red > 0) {
            redPlayerPreviousScore = redPlayerScore;
            redPlayerScore += red;
            for (OnScoreChangeListener listener : scoreListeners)
                listener.onScoreDuringPlay(Side.RED, null, red);
        }
        // NOTHING appears only when the pile had no combinations and the entry matched, which
        // means both were zero.
        if (!someCombinationPresent && (manual == possibleScore)) {
            messages.put(pt, getString(R.string.NOTHING));
        }
    }

    @Override protected void onRestartAccepted() {
        // Replaces the status with a fixed message once a restart is accepted.
        setStatusMessage(CribbageApplication.getInstance().getString(R.string.PLAY_NO_START));
    }

    @Override protected boolean onCommandRecieved(Command command, BaseGameState.TableSide side, Object data) {
        Log.d("Command recieve " + command + " from " + side);
        // Returns false for every command.
        return false;
    }

    @Override public void onDealRecieved(int type, String cards) {
        Log.d("Deal recieved: " + cards + " deal type: " + type);
        // Every deal type resets the undo count.
        undoes = 0;
        // Usual deal at the start of the round
        if (type == MOVE_DEAL) {
            // Only the local hand is replaced, since a regular deal carries only this side's
            // cards.
            getMyPile().replaceAll(Card.parseCards(cards));
            for (OnPositionListener listener : positionListeners) {
                listener.onMyCardsRecieved();
            }
            // Award pone three for the last card
            if (getTable().getGameType() == Cribbage.GameType.FIVE_CARD && blackPlayerScore == 0 && redPlayerScore == 0) {
                // Applies only in five-card games, and only while both totals are zero.
                increaseScore(PONE, PlayCombination.THREE_FOR_LAST, 3);
            }
        } else if (type == MOVE_OPEN) {

            if (getTable().getGameType() == Cribbage.GameType.FIVE_CARD) {
                // Award points for the last card before the hands are opened
                awardPointsForLast();
            }

            // The open deal holds south, north and center cards in equal thirds, so 15 cards split
            // into indexes 0 to 4, 5 to 9 and 10 to 14.
            List<Card> cardList = Card.parseCards(cards);
            piles.get(PileType.SOUTH_CARDS).replaceAll(cardList.subList(0, cardList.size() / 3));
            piles.get(PileType.NORTH_CARDS).replaceAll(cardList.subList(cardList.size() / 3, 2 * cardList.size() / 3));
            piles.get(PileType.CENTER_CARDS).replaceAll(cardList.subList(2 * cardList.size() / 3, cardList.size()));

            clearMessages();
            for (OnPositionListener listener : positionListeners) {
                listener.onDealRecieved();
            }

            // Manual scoring clears both confirmations and waits for them; otherwise show points
            // are counted and added now, because fromServer=false is not silent.
            if (getTable().isManualScoring()) {
                blackConfirmedFinalScore = redConfirmedFinalScore = false;
            } else {
                calculateShowScores(false);
            }

            // The black player acts first in the show
            setCurrentTurn(getBlackPlayerSide(), true);
        }
        refreshStatusMessage();
        Log.v(this.toString());
    }

    @Override public void onScoresRecieved(int orientation, int[] scores) {
        // Totals are only logged here; they come from combinations and the snapshot.
        Log.d("Scores recieved " + scores.length + ": " + Arrays.toString(scores));
    }

    public Phase getPhase() {
        // Counts hand and center cards: twice the deal size is the drop, 5 + 2 * (deal size - 1)
        // is the show, and anything else is play; with a deal size of 6 that means 12 cards for
        // the drop, 15 for the show, and 8 or fewer during play.
        int counter = piles.get(PileType.SOUTH_CARDS).size()
                + piles.get(PileType.NORTH_CARDS).size()
                + piles.get(PileType.CENTER_CARDS).size();
        if (counter == 2 * getTable().getDealSize()) {
            return Phase.DROP_TO_CRIB;
        } else if (counter == 5 + 2 * (getTable().getDealSize() - 1)) {
            return Phase.SHOW;
        } else {
            return Phase.PLAY;
        }
    }

    private void clearMessages() {
        // Resets the manual entries to 0 as well as the messages, for the three scored piles only.
        for (PileType pt : EnumSet.of(PileType.SOUTH_CARDS, PileType.NORTH_CARDS, PileType.CENTER_CARDS)) {
            manualScore.put(pt, 0);
            messages.put(pt, "");
        }
    }

    public void setManualScore(PileType pile, int score) {
        manualScore.put(pile, score);
    }

    public int getManualScore(PileType pile) {
        // Negative entries, including the -1 stored by loadGame, read as 0.
        return Math.max(0, manualScore.get(pile));
    }

    private void calculateShowScores(boolean fromServer) {
        // Counts the pone's hand first, then the dealer's hand, then the crib (CENTER_CARDS, which
        // increaseScore credits to the dealer).
        final PileType ponePile = (Player.Companion.equal(getBlackPlayer(), getPone())) ? getMyPileType() : getHisPileType();
        final PileType dealerPile = (ponePile == PileType.SOUTH_CARDS) ? PileType.NORTH_CARDS : PileType.SOUTH_CARDS;
        List<PileType> piletypes = new ArrayList<PileType>();
        piletypes.add(ponePile);
        piletypes.add(dealerPile);
        piletypes.add(PileType.CENTER_CARDS);

        for (PileType pt : piletypes) {
            Pile pile = piles.get(pt);
            int possibleScore = 0;
            boolean someCombinationPresent = false;
            for (ShowCombination combination : ShowCombination.values()) {
                final int s = combination.getScore(pile, pt);
                if (s > 0) {
                    // With fromServer true the combinations are recorded silently; with false
                    // their points are added and show listeners are notified.
                    increaseScore(pt, null, combination, s, fromServer);
                    possibleScore += s;
                    someCombinationPresent = true;
                }
            }
            // Underscore and overscore notes are added only for a snapshot-driven recount under
            // manual scoring, and they compare against the stored entries.
            if (fromServer && getTable().isManualScoring()) {
                int manual = getManualScore(pt);
                if (possibleScore > manual) {
                    appendMessage(pt, String.format("%s %d", getString(R.string.UNDERSCORE), (possibleScore - manual)));
                } else if (possibleScore < manual) {
                    appendMessage(pt, String.format("%s %d", getString(R.string.OVERSCORE), (manual - possibleScore)));
                }
            }
            if (!someCombinationPresent)
                messages.put(pt, getString(R.string.NOTHING));
            // Stop counting once the pone has reached the winning score
            if ((Player.Companion.equal(getBlackPlayer(), getPone()) && getScore(Color.BLACK) >= (getTable().getOpt().maxPoints * 60 + 1)) ||
                    (Player.Companion.equal(getRedPlayer(), getPone()) && getScore(Color.WHITE) >= (getTable().getOpt().maxPoints * 60 + 1)))
                break;
        }
    }

    /**
     * Increases the score of the given side for a play combination and notifies listeners
     *
     * @param side        side that gets the score
     * @param combination combination causing score increase
     * @param score       score value
     */
    private void increaseScore(BaseGameState.TableSide side, PlayCombination combination, int score) {
        // SOUTH maps to the south hand and any other side to the north hand; the call is never
        // silent, so points are always added.
        increaseScore((side == BaseGameState.TableSide.SOUTH) ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS, combination, null, score, false);
    }

    /**
     * Appends the combination message to the pile; unless silent, also adds the score
     * to the owner of the pile and notifies listeners
     *
     * @param pile            where to increase the score (CENTER_CARDS scores for the dealer)
     * @param combination     play combination causing score increase, or null
     * @param showCombination show combination used when combination is null
     * @param score           score value
     * @param silent          whether only the message is recorded
     */
    private void increaseScore(PileType pile, PlayCombination combination, ShowCombination showCombination, int score, boolean silent) {
        // A null play combination means the show combination supplies the message.
        String message = (combination != null) ? combination.getMessage(score) : showCombination.getMessage(score);
        BaseGameState.TableSide side;
        // Only the three scored piles map to a side; CRIB, STOCK and DISCARD throw.
        if (pile == PileType.SOUTH_CARDS)
            side = BaseGameState.TableSide.SOUTH;
        else if (pile == PileType.NORTH_CARDS)
            side = BaseGameState.TableSide.NORTH;
        else if (pile == PileType.CENTER_CARDS)
            side = DEALER;
        else
            throw new IllegalArgumentException("Illegal argument: " + pile + " " + message + " " + score);

        // The previous score is saved just before adding, so it reflects only the latest increase.
        if (!silent) {
            if (side == getBlackPlayerSide()) {
                blackPlayerPreviousScore = blackPlayerScore;
                blackPlayerScore += score;
            } else {
                redPlayerPreviousScore = redPlayerScore;
                redPlayerScore += score;
            }
        }

        // The message is appended even when silent, which is how silent calls still record
        // combinations.
        appendMessage(pile, message);

        if (!silent) {
            // Play combinations go to onScoreDuringPlay with a color, and show combinations go to
            // onScoreDuringShow with the pile.
            if (combination != null) {
                for (OnScoreChangeListener listener : scoreListeners)
                    listener.onScoreDuringPlay(side == getBlackPlayerSide() ? Side.BLACK : Side.RED, combination, score);
            } else {
                for (OnScoreChangeListener listener : scoreListeners)
                    listener.onScoreDuringShow(pile, showCombination, score);
            }
        }
    }

    private void appendMessage(PileType pile, String message) {
        // The first message replaces an empty or null entry, and later ones are added on new
        // lines.
        String oldmessage = messages.get(pile);
        if (TextUtils.isEmpty(oldmessage)) {
            messages.put(pile, message);
        } else {
            messages.put(pile, String.format("%s\n%s", oldmessage, message));
        }
    }

    public String getMessage(PileType pile) {
        return messages.get(pile);
    }

    @Override public void onPlayerJoined(Player player) {
        // The base class handles the join first.
        super.onPlayerJoined(player);

        // If player that reconnects is blackPlayer or redPlayer -- do not do anything
        if (player != null && ((redPlayer != null && player.getPid() == redPlayer.getPid()) || (blackPlayer != null && player.getPid() == blackPlayer.getPid())))
            return;

        // Otherwise - just add the missing player
        if (redPlayer == null)
            redPlayer = player;
        else if (blackPlayer == null)
            blackPlayer = player;
    }

    @Override public void onPlayerLeft(Player player) {
        super.onPlayerLeft(player);
        // Red is checked before black, so a player matching both only clears red.
        if (player != null && redPlayer != null && player.getPid() == redPlayer.getPid())
            redPlayer = null;
        else if (player != null && blackPlayer != null && player.getPid() == blackPlayer.getPid())
            blackPlayer = null;
    }

    public boolean isMyPile(PileType pile) {
        // The local pile is SOUTH_CARDS when black is the dealer, otherwise NORTH_CARDS.
        return (getBlackPlayerSide() == BaseGameState.TableSide.SOUTH) ?
                (pile == PileType.SOUTH_CARDS) : (pile == PileType.NORTH_CARDS);
    }

    public Pile getPile(PileType pile) {
        return piles.get(pile);
    }
    public PileType getMyPileType() {
        return (getBlackPlayerSide() == BaseGameState.TableSide.SOUTH) ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS;
    }
    public Pile getMyPile() {
        return piles.get(getMyPileType());
    }
    public PileType getHisPileType() {
        // Always the opposite hand to getMyPileType, because red's side is the reverse of black's.
        return (getRedPlayerSide() == BaseGameState.TableSide.SOUTH) ? PileType.SOUTH_CARDS : PileType.NORTH_CARDS;
    }
    public Pile getHisPile() {
        return piles.get(getHisPileType());
    }
    public int getMyScore() {
        return blackPlayerScore;
    }
    public int getHisScore() {
        return redPlayerScore;
    }
    public int getMyPreviousScore() {
        return blackPlayerPreviousScore;
    }
    public int getHisPreviousScore() {
        return redPlayerPreviousScore;
    }

    protected void setCurrentTurn(BaseGameState.TableSide side) {
        // Moves the turn away from an empty hand while the other hand has cards: with north at 0
        // and south at 2, asking for NORTH gives SOUTH; if both hands are empty the requested side
        // is kept.
        int northCount = piles.get(PileType.NORTH_CARDS).size();
        int southCount = piles.get(PileType.SOUTH_CARDS).size();
        if (side == BaseGameState.TableSide.NORTH && northCount == 0 && southCount > 0) {
            super.setCurrentTurn(BaseGameState.TableSide.SOUTH);
        } else if (side == BaseGameState.TableSide.SOUTH && southCount == 0 && northCount > 0) {
            super.setCurrentTurn(BaseGameState.TableSide.NORTH);
        } else {
            super.setCurrentTurn(side);
        }
    }

    public boolean isWaitingForScore() {
        return waitingForScore;
    }

    protected boolean resetAbortFlagEveryRound() {
        // Tells the base class not to reset its abort flag at each round.
        return false;
    }

    @Override protected boolean shouldUrgeOtherPlayer() {
        // Urging the other player is allowed outside the show, and during it only after this side
        // has continued.
        return getPhase() != Phase.SHOW || showConfirmed;
    }

    @Override protected boolean isContinuePressed() {
        // Continue counts as pressed once the local CONTINUE has been sent.
        return showConfirmed;
    }

    @Override protected void onTableOptionsChanged() {
    }

    @Override protected void onMyTimeExpired() {
        super.onMyTimeExpired();
        // When the local clock runs out during the show, continue is sent automatically;
        // confirmShow's flag prevents a second send.
        if (getPhase() == Phase.SHOW && !showConfirmed) {
            confirmShow();
        }
    }

    @Override public String toString() {
        // Dumps players, sides, every pile, turn, skipper, phase and totals; the handlers log it
        // after each change.
        StringBuilder sb = new StringBuilder();
        sb.append("Game state: " + super.toString() + "\n");
        sb.append("Players: " + getTable().getPlayer(0) + " " + getTable().getPlayer(1) + "\n");
        sb.append("Dealer (SOUTH): ").append(getDealer() == null ? "none" : getDealer().getName()).append("\n");
        sb.append("Pone (NORTH): ").append(getPone() != null ? getPone().getName() : "none").append("\n");
        if (blackPlayer != null)
            sb.append("Black player: " + getBlackPlayer().toString() + " side: " + getBlackPlayerSide() + "\n");
        if (redPlayer != null)
            sb.append("Red player: " + getRedPlayer().toString() + " side: " + getRedPlayerSide() + "\n");
        sb.append("South cards: ").append(piles.get(PileType.SOUTH_CARDS)).append("\n");
        sb.append("North cards: ").append(piles.get(PileType.NORTH_CARDS)).append("\n");
        sb.append("Center cards: ").append(piles.get(PileType.CENTER_CARDS)).append("\n");
        sb.append("Crib cards: ").append(piles.get(PileType.CRIB)).append("\n");
        sb.append("Stock cards: ").append(piles.get(PileType.STOCK)).append("\n");
        sb.append("Discard: ").append(piles.get(PileType.DISCARD)).append("\n");
        sb.append("My side: " + mySide + "\n");
        sb.append("Current turn: " + currentTurn + " skipper: " + skipper + "\n");
        sb.append("Phase: " + getPhase() + "\n");
        sb.append("Score: black: " + blackPlayerScore + " red: " + redPlayerScore);
        return sb.toString();
    }

    @Override public void onShutdown() {
        super.onShutdown();
    }

    public void addOnPositionListener(OnPositionListener listener) {
        // Position listeners receive card moves, the starter, new rounds, deals and center clears.
        positionListeners.add(listener);
    }

    public void removeOnPositionListener(OnPositionListener listener) {
        positionListeners.remove(listener);
    }
   /**
    * Score listeners receive each point award and the end of each count.
    */
   public void addOnScoreChangeListener(OnScoreChangeListener listener) {
        scoreListeners.add(listener);
    }

    public void removeOnScoreChangeListener(OnScoreChangeListener listener) {
        scoreListeners.remove(listener);
    }
}
