/*
 * Draws a cribbage table with OpenGL ES and turns the local player's touch drags into card moves.
 * A GameState model supplies the piles and scores; state callbacks copy them into card layouts,
 * and the Renderer draws those layouts whenever a frame is requested. The UI thread and the GL
 * thread share the layouts, the score board and the drag fields, so every change takes the
 * renderer's drawLock. Nothing is laid out until onSurfaceCreated and then onSurfaceChanged have
 * run. Show-phase scores are queued and then played back one at a time on the score board, and
 * text views are only ever touched on the main looper.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.data.preferences.SettingPreferences;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.Player;
import com.syvavex.cribbage.CribbageApplication;
import com.syvavex.cribbage.game.CardView.Position;
import com.syvavex.cribbage.game.model.Card;
import com.syvavex.cribbage.game.model.GameState;
import com.syvavex.cribbage.game.model.GameState.Phase;
import com.syvavex.cribbage.game.model.GameState.PileType;
import com.syvavex.cribbage.game.model.OnPositionListener;
import com.syvavex.cribbage.game.model.OnScoreChangeListener;
import com.syvavex.cribbage.game.model.PlayCombination;
import com.syvavex.cribbage.game.model.ShowCombination;
import com.syvavex.cribbage.game.model.Side;
import com.gcgames.cribbage.R;
import com.sebbia.utils.DIPConvertor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Board view that also receives every callback from the game model, gesture listener and manual
 * scoring widgets, so all card movement for a game goes through this one object.
 */
public class GameBoard extends GLSurfaceView implements PinchZoomListener.OnGesturesListener, OnGameStateChangedListener, OnPositionListener, OnScoreChangeListener,
        ManualScoringView.OnManualScoreListener, ManualPickerView.OnScorePickListener {

    /**
     * The model behind the board; gesture, scoring and info methods call getState() without a null
     * check, so it must be set before the game produces events or the user touches the board.
     */
    private GameState state;
    /**
     * Bound to the main looper; used to move TextView work off the GL thread and to run timed
     * steps such as the delayed center discard.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from onCenterCardsDiscard until 2000 ms later; while it is set, onDragStarted ignores
     * new presses.
     */
    private boolean lockMoves = false;

    private OnInitializedListener onInitializedListener;

    /**
     * Show-phase scores in arrival order; filled by onScoreDuringShow, consumed from the front by
     * addNextDelayedScore, and emptied when a deal is received.
     */
    private List<DelayedScore> delayedScores = new ArrayList<DelayedScore>();
    /**
     * For each pile, the show scores already played back, so an info view can list every
     * combination announced so far for that pile; startShow resets it for the three piles.
     */
    private HashMap<PileType, List<DelayedScore>> activatedScore = new HashMap<PileType, List<DelayedScore>>();

    public GameState getState() {
        return state;
    }

    /**
     * refresh() does nothing until the GL surface is ready; onSurfaceChanged calls refresh again,
     * so a state set early is still drawn.
     */
    public void setState(GameState state) {
        this.state = state;
        refresh();
    }

    /**
     * Runs on the GL thread; it owns the lock and view size that the UI-thread code uses whenever
     * it rebuilds layouts.
     */
    private class Renderer implements GLSurfaceView.Renderer {

        private CardPainter cardPainter;

        /**
         * Draw order for one frame, rebuilt at the start of every onDrawFrame; later entries are
         * painted over earlier ones.
         */
        private ArrayList<CardView> cards = new ArrayList<>(16);
        /**
         * Fair lock, so waiting threads get it in arrival order; any code that changes layouts,
         * card views or the score board holds it so a frame never sees a half-updated table.
         */
        private ReentrantLock drawLock = new ReentrantLock(true);

        /**
         * Set at the end of the first onSurfaceChanged; the model callbacks and refresh return
         * early while it is false because the layouts do not exist yet.
         */
        private boolean initialized;

        /**
         * Last surface size, kept so refresh can re-run the layout from the UI thread and so touch
         * y coordinates can be flipped into GL space.
         */
        private int viewWidth;
        private int viewHeight;

        @Override
        public void onDrawFrame(GL10 gl) {
            // Painting order is score board, placeholders for empty piles, discard strip, cards,
            // and last the crib label, so the label stays above the cards.
            drawLock.lock();
            try {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                scoreBoard.render(gl);
                if (centerCards.getCards().size() == 0) {
                    RectF frame = centerCards.getFrame();
                    // The placeholder is one card wide and centered on the empty pile's frame; it
                    // uses the same top and bottom as the frame.
                    cardsPlaceholder.setFrame(new RectF(frame.centerX() - centerCards.getCardWidth() / 2, frame.top, frame.centerX() + centerCards.getCardWidth() / 2, frame.bottom));
                    cardsPlaceholder.render(gl);
                }
                if (cribCards.isVisible()) {
                    if (cribCards.getCards().size() == 0) {
                        RectF frame = cribCards.getFrame();
                        cardsPlaceholder.setFrame(new RectF(frame.centerX() - cribCards.getCardWidth() / 2, frame.top, frame.centerX() + cribCards.getCardWidth() / 2, frame.bottom));
                        cardsPlaceholder.render(gl);
                    }
                }

                if (stockCards.isVisible()) {
                    if (stockCards.getCards().size() == 0) {
                        RectF frame = stockCards.getFrame();
                        cardsPlaceholder.setFrame(new RectF(frame.centerX() - stockCards.getCardWidth() / 2, frame.top, frame.centerX() + stockCards.getCardWidth() / 2, frame.bottom));
                        cardsPlaceholder.render(gl);
                    }
                }

                // Crib and stock are both visible only after the PLAY layout, so the discard strip
                // is drawn only in that phase, and only when the table enables it.
                if (cribCards.isVisible() && stockCards.isVisible()) {
                    if (getState().getTable().isDiscardDisplayed()) {
                        if (discard.getCards().size() > 8) {
                            throw new RuntimeException("Too many discards: " + discard.getCards());
                        }
                        discard.render(gl, cardPainter);
                    }
                }

                // Hands and center go first, so stock and crib cards added below are painted over
                // them.
                cards.clear();
                for (CardView c : myCards.getCards()) {
                    cards.add(c);
                }
                for (CardView c : hisCards.getCards()) {
                    cards.add(c);
                }
                for (CardView c : centerCards.getCards()) {
                    cards.add(c);
                }

                if (cribCards.isVisible() && stockCards.isVisible()) {
                    // Stacked piles are added last to first, so index 0 of each pile is painted
                    // last and ends up on top of its stack.
                    for (int i = cribCards.getCards().size() - 1; i >= 0; i--) {
                        cards.add(cribCards.getCards().get(i));
                    }
                    for (int i = stockCards.getCards().size() - 1; i >= 0; i--) {
                        cards.add(stockCards.getCards().get(i));
                    }
                }

                // animating cards outside the stock and crib are drawn on top
                int movedForward = 0;
                // Animating cards outside stock and crib are moved to the end. After a move, i is
                // stepped back to check the card that slid into slot i, and the bound shrinks so
                // moved cards are not checked again. Example: [A, B*, C] with B animating becomes
                // [A, C, B]; i returns to 1, the bound becomes 2, C is checked, and the loop ends.
                // The counter includes animating stock and crib cards as well.
                int animating = 0;
                for (int i = 0; i < cards.size() - movedForward; i++) {
                    CardView cv = cards.get(i);
                    if (cv.isAnimating()) {
                        if (!stockCards.getCards().contains(cv) && !cribCards.getCards().contains(cv)) {
                            cards.remove(i);
                            cards.add(cv);
                            i--;
                            movedForward++;
                        }
                        animating++;
                    }
                }

                // The dragged card goes to the very end, above even the animating cards, so it
                // stays under the finger.
                if (cardBeingDragged != null) {
                    cards.remove(cardBeingDragged);
                    cards.add(cardBeingDragged);
                }
                for (CardView cv : cards) {
                    cardPainter.addCard(cv);
                }
                cardPainter.renderCards(gl);
                if (cribCards.isVisible()) {
                    cribLabel.render(gl);
                }

                // The view renders only when dirty, so another frame is requested while anything
                // animates; without this, animations would freeze after one frame.
                if (animating > 0 || scoreBoard.isAnimating()) {
                    requestRender();
                }
            } finally {
                drawLock.unlock();
            }
        }

        /**
         * Positions every pile for the current phase in GL pixels, where y grows upward; this is
         * why each frame's top is given a larger value than its bottom.
         */
        private void refreshCardsLayout(int width, int height) {
            int dpPading = DIPConvertor.dptopx(4);
            int panelWidth = UIDimensions.leftPanelWidth;
            int gameZoneWidth = UIDimensions.gameZoneWidth;
            float statusLineHeight = UIDimensions.statusLineHeight;

            float heightTmp = height - statusLineHeight;

            PointF discardSize = cribCards.getMinimalFrameSize();


            // Centers the score board vertically on the right edge. Example: a height of 720 and a
            // board height of 600 give an inset of 60, so the board spans y 60 to 660.
            int boardInset = (height - UIDimensions.scoreBoardHeight) / 2;
            scoreBoard.setFrame(new RectF(width - UIDimensions.scoreBoardWidth, height - boardInset, width, boardInset));

            // Without a model, only the score board is placed and a reconnect is requested; the
            // pile frames keep their previous values.
            if (state == null) {
                BaseApplication.getInstance().getConnectManager().attemptToReconnect();
                return;
            }

            // Only these three phases change the pile frames; any other phase leaves them as they
            // were.
            switch (state.getPhase()) {

                case DROP_TO_CRIB:
                    handlePhaseDropToCrib(height, dpPading, panelWidth, gameZoneWidth, statusLineHeight, heightTmp, discardSize);
                    break;
                case PLAY:
                    handlePhasePlay(height, dpPading, panelWidth, gameZoneWidth, statusLineHeight, heightTmp, discardSize);
                    break;
                case SHOW:
                    handlePhaseShow(height, dpPading, panelWidth, gameZoneWidth, statusLineHeight, heightTmp, discardSize);
                    break;
            }
        }

        private void handlePhasePlay(int height, int dpPading, int panelWidth, int gameZoneWidth, float statusLineHeight, float heightTmp, PointF discardSize) {
            // The height left after 2.9 card heights is split into four equal gaps. Example:
            // heightTmp 600 with a card height of 150 gives (600 - 435) / 4 = 41.25 px.
            float externalSpace = (heightTmp - 2.9F * CardView.DEFAULT_HEIGHT) / 4;

            // The local row sits at the bottom. Its left edge is moved past two pile widths and
            // three paddings, which leaves room for the stock and crib piles beside it.
            myCards.setFrame(new RectF(panelWidth + 3 * dpPading + 2 * discardSize.x, statusLineHeight + externalSpace + myCards.getCardHeight(), panelWidth + gameZoneWidth, statusLineHeight + externalSpace));


            // The center row is the local row raised by one card height plus one gap.
            RectF centerCardsFrame = myCards.getFrame();
            centerCardsFrame.top += centerCards.getCardHeight() + externalSpace;
            centerCardsFrame.bottom += centerCards.getCardHeight() + externalSpace;

            centerCards.setFrame(centerCardsFrame);

            // The opponent row is drawn at half scale and runs from one gap below the top of the
            // view down to one gap above the center row.
            hisCards.setScale(0.5F);
            RectF hisCardsFrame = myCards.getFrame();
            hisCardsFrame.top = height - externalSpace;
            hisCardsFrame.bottom = centerCards.getFrame().top + externalSpace;
            hisCards.setFrame(hisCardsFrame);

            myCards.setFirstCardIsStarter(false);
            hisCards.setFirstCardIsStarter(false);
            centerCards.setFirstCardIsStarter(false);

            // Stops here with a NullPointerException if the painter has no texture, before any
            // piles are positioned.
            Objects.requireNonNull(cardPainter.getTexture());
            // The info views treat the black player as the local one. When that player deals,
            // stock and discard sit low beside the local row; otherwise they sit high beside the
            // opponent row.
            if (Player.Companion.equal(state.getBlackPlayer(), state.getDealer())) {
                stockCards.setFrame(new RectF(panelWidth + dpPading, statusLineHeight + externalSpace + discardSize.y, panelWidth + discardSize.x + dpPading, statusLineHeight + externalSpace));
                // The discard strip is at most 37.5 px tall and no taller than the space between
                // the stock and the center row. dpPading / 2 is integer division, so a padding of
                // 9 px adds 4 px.
                float discardHeight = Math.min(75F / 2, centerCards.getFrame().bottom - dpPading / 2 - (stockCards.getFrame().top + dpPading / 2));
                discard.setFrame(new RectF(stockCards.getFrame().left, stockCards.getFrame().top + dpPading * 2 + discardHeight, stockCards.getFrame().left + 2 * discardSize.x + dpPading, stockCards.getFrame().top + dpPading * 2));
            } else {
                stockCards.setFrame(new RectF(panelWidth + dpPading, height - externalSpace, panelWidth + discardSize.x + dpPading, height - discardSize.y - externalSpace));
                float discardHeight = Math.min(75F / 2, stockCards.getFrame().bottom - dpPading / 2 - (centerCards.getFrame().top + dpPading / 2));
                discard.setFrame(new RectF(stockCards.getFrame().left, stockCards.getFrame().bottom - dpPading * 2, stockCards.getFrame().left + 2 * discardSize.x + dpPading, stockCards.getFrame().bottom - dpPading * 2 - discardHeight));
            }

            // The crib frame is the stock frame moved right by its width plus one padding; the
            // label occupies a band 8 to 20 dp above the crib frame's lower edge, shifted 4 dp
            // left.
            RectF frame = stockCards.getFrame();
            float dx = frame.width() + dpPading;
            frame.offset(dx, 0);
            cribCards.setFrame(frame);
            cribLabel.setFrame(new RectF(frame.left - DIPConvertor.dptopx(4), frame.bottom + DIPConvertor.dptopx(20), frame.right - DIPConvertor.dptopx(4), frame.bottom + DIPConvertor.dptopx(8)));

            // Only this phase makes the stacked piles visible; refresh and onDrawFrame use that
            // visibility to decide whether to fill and draw them.
            cribCards.setVisible(true);
            stockCards.setVisible(true);


            myCards.relayout();
            hisCards.relayout();
            centerCards.relayout();
            stockCards.relayout();
            cribCards.relayout();
        }


        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

            // The orthographic projection maps one unit to one pixel with the origin at the
            // bottom-left, so touch y, which grows downward, must be flipped before it is compared
            // with card positions.
            gl.glViewport(0, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();

            gl.glOrthof(0.0F, width, 0.0F, height, -1.0F, 1.0F);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // The layout is computed before initialized is set; refresh, called next, would return
            // early if initialized were still false.
            refreshCardsLayout(width, height);
            viewWidth = width;
            viewHeight = height;

            initialized = true;
            refresh();
            if (onInitializedListener != null) {
                onInitializedListener.onOpenglFinishedInitialization();
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Blending with GL_ONE and GL_ONE_MINUS_SRC_ALPHA assumes textures with premultiplied
            // alpha. With back faces culled and counterclockwise set as front, any sprite wound
            // clockwise will not be drawn.
            gl.glClearColor(0.23137F, 0.47843F, 0.1686F, 1.0F);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            gl.glFrontFace(GL10.GL_CCW);
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glCullFace(GL10.GL_BACK);


            // Everything that needs a GL context is created here on the GL thread. The pile
            // layouts are recreated too, so any card views from an earlier surface are dropped and
            // refresh fills the new ones from the model.
            cardPainter = new CardPainter(gl);


            scoreBoard = new ScoreBoard(gl);
            myCards = new RegularCardsLayout(1);
            centerCards = new RegularCardsLayout(1);
            hisCards = new RegularCardsLayout(0.5F);
            cribCards = new StackedCardsLayout(0.5F);
            stockCards = new StackedCardsLayout(0.5F);
            discard = new DiscardsView();
            // Both border images are closed by try-with-resources. A failure on either one is
            // reported with the border.png name.
            try (InputStream s1 = getResources().getAssets().open(cardPainter.getTexture().folder + "/border.png");
                 InputStream s2 = getResources().getAssets().open(cardPainter.getTexture().folder + "/border_2.png")) {
                Bitmap b1 = BitmapFactory.decodeStream(s1);
                Bitmap b2 = BitmapFactory.decodeStream(s2);
                cardsPlaceholder = new PlaceholderSprite(gl, b1, b2);
            } catch (Exception e) {
                throw new RuntimeException("Cannot load " + cardPainter.getTexture().folder + "/border.png", e);
            }
            // The label text is the CENTER string, drawn at 12 dp and centered in the frame set
            // during layout.
            cribLabel = new GLTextView();
            cribLabel.getTextPaint().setColor(getResources().getColor(R.color.text_white));
            cribLabel.getTextPaint().setTextSize(DIPConvertor.dptopx(12));
            cribLabel.getTextPaint().setTextAlign(Paint.Align.CENTER);
            cribLabel.setText(getContext().getString(R.string.CENTER));
        }

    }

    /**
     * These fields are assigned on the GL thread in onSurfaceCreated and read by UI-thread code
     * under drawLock; they stay null until the surface exists.
     */
    private GLTextView cribLabel;

    private ScoreBoard scoreBoard;

    private Sprite cardsPlaceholder;

    private RegularCardsLayout myCards;
    private RegularCardsLayout centerCards;
    private RegularCardsLayout hisCards;
    /**
     * Crib and stock are StackedCardsLayout instances, typed here as the base layout.
     */
    private CardsLayout cribCards;
    private CardsLayout stockCards;

    private DiscardsView discard;

    private Renderer renderer = new Renderer();

    private PinchZoomListener listener;
    /**
     * Time the current press began; onDragMoved uses it for the 1000 ms hold that starts a drag.
     */
    private long startTime;


    /**
     * GL error checking is turned on only when logging is enabled. With RENDERMODE_WHEN_DIRTY a
     * frame is drawn only after requestRender, which is why every mutating method ends by calling
     * it.
     */
    public GameBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (CribbageApplication.getInstance().isLogEnabled()) {
            setDebugFlags(DEBUG_CHECK_GL_ERROR);
        }
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        listener = new PinchZoomListener(getContext());
        setOnTouchListener(listener);
        listener.setListener(this);
    }

    /**
     * The pile the pressed card came from; revert and complete use it to put the card back or take
     * it out.
     */
    private CardsLayout dragSource;

    /**
     * Movement added up since the press, in GL orientation; it decides when a press becomes a
     * drag.
     */
    private float movementX;
    private float movementY;
    /**
     * False while a card is only pressed; it turns true once the threshold in onDragMoved is
     * crossed and the card has left its pile.
     */
    private boolean isDragging;
    private CardView cardBeingDragged;

    /**
     * Index and position at the press, used by revertCardDrag to return the card where it started.
     */
    private int dragStartingIndex;
    /**
     * Pile chosen in onSelectPoints; onScorePicked stores the picked score against it.
     */
    private PileType manualScoreForPile;

    private Position dragStartingPosition;


    /**
     * Assigned from outside and used without null checks by onResume, onPause and the refresh
     * paths, so they must be set before the view resumes.
     */
    ManualScoringView centerManualScoring;
    ManualScoringView bottomManualScoring;
    ManualPickerView manualPickerView;

    TextView centerInfoView;
    TextView myInfoView;
    TextView hisInfoView;

    /**
     * Listeners are attached only between onResume and onPause, so scoring events while paused are
     * not delivered here.
     */
    @Override
    public void onResume() {
        super.onResume();
        centerManualScoring.setOnManualScoreListener(this);
        bottomManualScoring.setOnManualScoreListener(this);
        manualPickerView.setOnScorePickListener(this);
        refresh();
    }


    @Override
    public void onPause() {
        super.onPause();
        centerManualScoring.setOnManualScoreListener(null);
        bottomManualScoring.setOnManualScoreListener(null);
        manualPickerView.setOnScorePickListener(null);
    }

    /**
     * The show layout stacks three full-scale rows with equal gaps. Crib and stock share one
     * hidden frame, and the center row is centered vertically in the area below the status line.
     */
    private void handlePhaseShow(int height, int dpPading, int panelWidth, int gameZoneWidth, float statusLineHeight, float heightTmp, PointF discardSize) {
        float externalSpace = (heightTmp - 3 * CardView.DEFAULT_HEIGHT) / 4;

        RectF pileFrame = new RectF(panelWidth + dpPading, height - externalSpace, discardSize.x + dpPading + panelWidth, height - externalSpace - discardSize.y);
        cribCards.setFrame(pileFrame);
        stockCards.setFrame(pileFrame);


        cribCards.setVisible(false);
        stockCards.setVisible(false);

        myCards.setFrame(new RectF(panelWidth + dpPading, statusLineHeight + externalSpace + myCards.getCardHeight(), panelWidth + gameZoneWidth, statusLineHeight + externalSpace));

        centerCards.setFrame(new RectF(panelWidth + dpPading, statusLineHeight + heightTmp / 2 + centerCards.getCardHeight() / 2, panelWidth + gameZoneWidth, statusLineHeight + heightTmp / 2 - centerCards.getCardHeight() / 2));

        hisCards.setScale(1);
        hisCards.setFrame(new RectF(panelWidth + dpPading, height - externalSpace, panelWidth + gameZoneWidth, height - hisCards.getCardHeight() - externalSpace));
        hisCards.relayout();

        // During the show the first card of each row is marked as the starter; in other phases
        // it is not.
        myCards.setFirstCardIsStarter(true);
        hisCards.setFirstCardIsStarter(true);
        centerCards.setFirstCardIsStarter(true);
    }

    /**
     * Same row arrangement as PLAY, but the local row starts right after the left panel because
     * stock and crib are hidden during the discard.
     */
    private void handlePhaseDropToCrib(int height, int dpPading, int panelWidth, int gameZoneWidth, float statusLineHeight, float heightTmp, PointF discardSize) {
        float externalSpace = (heightTmp - 2.9F * CardView.DEFAULT_HEIGHT) / 4;

        RectF pileFrame = new RectF(panelWidth + dpPading, height - externalSpace, discardSize.x + dpPading + panelWidth, height - externalSpace - discardSize.y);
        cribCards.setFrame(pileFrame);
        stockCards.setFrame(pileFrame);


        cribCards.setVisible(false);
        stockCards.setVisible(false);

        RectF frame;
        myCards.setFrame(new RectF(panelWidth + dpPading, statusLineHeight + externalSpace + myCards.getCardHeight(), panelWidth + gameZoneWidth, statusLineHeight + externalSpace));

        frame = myCards.getFrame();
        frame.top += centerCards.getCardHeight() + externalSpace;
        frame.bottom += centerCards.getCardHeight() + externalSpace;
        centerCards.setFrame(frame);

        hisCards.setScale(0.5F);
        frame = myCards.getFrame();
        frame.top = height - externalSpace;
        frame.bottom = centerCards.getFrame().top + externalSpace;
        hisCards.setFrame(frame);

        myCards.setFirstCardIsStarter(false);
        hisCards.setFirstCardIsStarter(false);
        centerCards.setFirstCardIsStarter(false);

        myCards.relayout();
        hisCards.relayout();
        centerCards.relayout();
    }

    /**
     * Rebuilds the whole table from the model under the draw lock: it re-runs the phase layout,
     * replaces each pile's cards, hides the cards that must stay face down, and resets the scores.
     * It returns early until the surface is initialized and a state is set. A render is requested
     * in finally, even if an exception occurs.
     */
    private void refresh() {
        if (renderer == null || renderer.initialized == false) {
            return;
        }
        if (state == null) {
            return;
        }
        renderer.drawLock.lock();
        try {
            renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);
            myCards.replaceAll(state.getMyPile().getCards());
            hisCards.replaceAll(state.getHisPile().getCards());
            centerCards.replaceAll(state.getPile(PileType.CENTER_CARDS).getCards());
            // Visibility was just set by the layout above, so stock and crib are filled only
            // during PLAY; crib cards are always shown face down.
            if (stockCards.isVisible()) {
                stockCards.replaceAll(state.getPile(PileType.STOCK).getCards());
                cribCards.replaceAll(state.getPile(PileType.CRIB).getCards());

                for (CardView cardView : cribCards.getCards()) {
                    cardView.setHidden(true);
                }
            }
            discard.setCards(state.getPile(PileType.DISCARD).getCards());
            scoreBoard.setScore(state.getHisPreviousScore(), state.getHisScore(), state.getMyPreviousScore(), state.getMyScore());

            // During the discard the center pile holds the crib being built, so its cards are
            // shown face down.
            if (getState().getPhase() == Phase.DROP_TO_CRIB) {
                for (CardView cardView : centerCards.getCards()) {
                    cardView.setHidden(true);
                }
            }
            refreshManualScoringViews();
            refreshInfoMessages();
        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }


    /**
     * Builds a colored, bold header line followed by the plain message. When the score zone is
     * under 120 dp, the header is "D. " or "P. " plus CRIB or HAND; otherwise it is a formatted
     * string with the player's name, or UNKNOWN for a null player. Dealer is checked by reference.
     * The spans are set before the message is added, and SPAN_EXCLUSIVE_EXCLUSIVE keeps them from
     * growing, so only the header and newline are styled.
     */
    private Spannable formatInfoMessage(boolean crib, Player player, String message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (DIPConvertor.pxtodp(UIDimensions.scoreZoneWidth) < 120) {
            builder.append(player == getState().getDealer() ? "D. " : "P. ");
            builder.append(crib ? this.getContext().getString(R.string.CRIB) : this.getContext().getString(R.string.HAND));
        } else {
            builder.append(String.format(crib ? this.getContext().getString(R.string.CRIB_FOR_s) : this.getContext().getString(R.string.HAVE_GOT_s), player == null ? this.getContext().getString(R.string.UNKNOWN) : player.getName()));
        }
        builder.append('\n');
        builder.setSpan(new ForegroundColorSpan(0xFFF2DA28), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(message);
        return builder;
    }

    /**
     * TextViews may only be changed on the main thread, so a call from any other thread re-posts
     * itself and returns.
     */
    private void refreshInfoMessages() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshInfoMessages();
                }
            });
            return;
        }
        if (getState().getPhase() == Phase.DROP_TO_CRIB) {
            centerInfoView.setText("");
            // The local row is labelled DEALER when the black player deals and PONE otherwise; the
            // opponent gets the other label.
            boolean isMyDealer = getState().getDealer() == getState().getBlackPlayer();
            myInfoView.setText(getResources().getString(isMyDealer ? R.string.DEALER : R.string.PONE) + "\n" + getState().getMessage(getState().getMyPileType()));
            hisInfoView.setText(getResources().getString(isMyDealer ? R.string.PONE : R.string.DEALER) + "\n" + getState().getMessage(getState().getHisPileType()));
        } else if (getState().getPhase() == Phase.PLAY) {
            myInfoView.setText(getState().getMessage(getState().getMyPileType()));
            hisInfoView.setText(getState().getMessage(getState().getHisPileType()));

            // Shows the running total of cards in the center; a total of 0 means the count has
            // reset, and the text is cleared.
            int tableSum = getState().getPile(GameState.PileType.CENTER_CARDS).getCardsSum();
            if (tableSum == 0) {
                centerInfoView.setText("");
            } else {
                centerInfoView.setText(String.format(this.getContext().getString(R.string.SCORE_TABLE_d), tableSum));
            }
        } else {
            // Every phase other than discard and play, the show included, gives all three views a
            // header; the center view is labelled as the dealer's crib.
            myInfoView.setText(formatInfoMessage(false, getState().getBlackPlayer(), getState().getMessage(getState().getMyPileType())));
            hisInfoView.setText(formatInfoMessage(false, getState().getRedPlayer(), getState().getMessage(getState().getHisPileType())));
            centerInfoView.setText(formatInfoMessage(true, getState().getDealer(), getState().getMessage(GameState.PileType.CENTER_CARDS)));
        }
    }

    /**
     * Searches from last to first, so where cards overlap the one painted on top is found; returns
     * null if no card contains the point.
     */
    private CardView findPressedCard(CardsLayout pile, float x, float y) {
        for (int i = pile.getCards().size() - 1; i >= 0; i--) {
            CardView cv = pile.getCards().get(i);
            if (cv.getPosition().containsPoint(x, y)) {
                return cv;
            }
        }
        return null;
    }


    /**
     * Only records the press; the card does not move until onDragMoved crosses the threshold. The
     * start position is copied so later moves cannot change it.
     */
    private void startDragging(CardsLayout pile, CardView cv, float x, float y) {
        movementX = 0;
        movementY = 0;
        startTime = System.currentTimeMillis();
        isDragging = false;
        cardBeingDragged = cv;
        Position p = cv.getPosition();
        dragStartingPosition = new Position(p.getX(), p.getY(), p.getAngle());
        dragStartingIndex = pile.getCards().indexOf(cardBeingDragged);
        dragSource = pile;
    }

    /**
     * Screen y grows downward and GL y upward, so y is flipped first. Presses are ignored when no
     * game is in progress, when the player may not move, or while moves are locked.
     */
    @Override
    public void onDragStarted(float x, float y) {
        y = renderer.viewHeight - y;
        if (renderer == null || renderer.initialized == false) {
            return;
        }
        if (!getState().isGameInProgress())
            return;
        if (!getState().canMove())
            return;

        if (lockMoves) {
            return;
        }


        renderer.drawLock.lock();
        try {
            CardView cv = null;
            if (getState().getPhase() == Phase.DROP_TO_CRIB || getState().getPhase() == Phase.PLAY) {
                if ((cv = findPressedCard(myCards, x, y)) != null) {
                    startDragging(myCards, cv, x, y);
                } else if (getState().getPhase() == Phase.DROP_TO_CRIB && canUndo() && (cv = findPressedCard(centerCards, x, y)) != null) {
                    if (getState().canUndo()) {
                        // A face-down center card with no known value cannot be taken back, so the
                        // first known card in the center is substituted for it.
                        if (cv.getCard().isUnknown()) {
                            for (CardView cv1 : centerCards.getCards()) {
                                if (!cv1.getCard().isUnknown()) {
                                    cv = cv1;
                                    break;
                                }
                            }
                        }
                        startDragging(centerCards, cv, x, y);
                        // The card is shown face up while held; revertCardDrag hides it again if
                        // it returns to the center.
                        cv.setHidden(false);
                    }
                }
            }
        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    public interface OnInitializedListener {

        void onOpenglFinishedInitialization();

    }

    /**
     * GL y grows upward, so dy is negated. A drag starts once horizontal movement stays under 16
     * dp while vertical movement exceeds 8 dp, or once the press lasts over 1000 ms. At that point
     * the card jumps by the whole accumulated offset and leaves its pile so the others close up.
     * Example at 1 px per dp: moves of (3, 5) and then (2, 6) add up to (5, 11), which starts the
     * drag.
     */
    @Override
    public void onDragMoved(float dx, float dy) {
        float deltaY = -dy;
        if (cardBeingDragged != null) {
            renderer.drawLock.lock();
            try {
                movementX += dx;
                movementY += deltaY;
                if (!isDragging) {
                    long timePassed = System.currentTimeMillis() - startTime;
                    float absMoveX = movementX > 0 ? movementX : -movementX;
                    float absMoveY = movementY > 0 ? movementY : -movementY;
                    if ((absMoveX < DIPConvertor.dptopx(16) && absMoveY > DIPConvertor.dptopx(8)) || timePassed > 1000) {
                        isDragging = true;
                        cardBeingDragged.getPosition().move(movementX, movementY);
                        dragSource.remove(cardBeingDragged);
                        dragSource.relayout();
                    }
                } else {
                    cardBeingDragged.getPosition().move(dx, deltaY);
                }
            } finally {
                renderer.drawLock.unlock();
                requestRender();
            }
        }
    }

    /**
     * If the card never left its pile, it animates back to the saved position. Otherwise it is
     * reinserted either at the slot under its bottom-left corner (reorder) or at its original
     * index. Cards returning to the center are hidden again.
     */
    private void revertCardDrag(boolean reorder) {
        isDragging = false;
        if (dragSource.getCards().contains(cardBeingDragged)) {
            cardBeingDragged.setPosition(dragStartingPosition, true);
        } else {
            if (reorder) {
                PointF bottomPosition = cardBeingDragged.getPosition().getBottomLeftCorner();
                dragSource.getCards().add(dragSource.getIndex(bottomPosition.x, bottomPosition.y), cardBeingDragged);
            } else {
                dragSource.getCards().add(dragStartingIndex, cardBeingDragged);
            }
            dragSource.relayout();
        }
        if (dragSource == centerCards) {
            cardBeingDragged.setHidden(true);
        }
    }

    /**
     * Moves the card from its source to the target pile and re-lays out both.
     */
    private void completeCardDrag(CardsLayout pile) {
        isDragging = false;
        dragSource.remove(cardBeingDragged);
        pile.add(cardBeingDragged);
        dragSource.relayout();
        pile.relayout();
    }

    /**
     * forwardDrag is true only in PLAY when the model accepts this card in the center. The drop
     * point is in GL coordinates.
     */
    private void stopDraggingCard(boolean isCanceled, float x, float y) {
        renderer.drawLock.lock();
        try {
            boolean forwardDrag = getState().getPhase() == Phase.PLAY && getState().canDragCardToCenter(cardBeingDragged.getCard());
            if (isDragging) {
                if (centerCards.contains(x, y)) {
                    // Only cards from the local row can go to the center. In the discard they are
                    // hidden as crib cards; in play they are tagged as the black side's.
                    if (dragSource == myCards && (forwardDrag || getState().canDropToCrib())) {
                        completeCardDrag(centerCards);
                        if (getState().getPhase() == Phase.DROP_TO_CRIB) {
                            cardBeingDragged.setHidden(true);
                        } else {
                            cardBeingDragged.getCard().setTag(Side.BLACK);
                        }

                        getState().sendMoveToServer(cardBeingDragged.getCard(), false);
                        refreshInfoMessages();
                        // The crib is confirmed automatically once the local row is down to the
                        // deal size minus two and undo is unavailable. Example: with a deal of 6,
                        // it fires after the second discard leaves 4 cards.
                        if (getState().getPhase() == Phase.DROP_TO_CRIB && myCards.cards.size() == getState().getTable().getDealSize() - 2 && !canUndo()) {
                            confirmCrib();
                        }
                    } else {
                        revertCardDrag(false);
                    }
                } else if (getState().getPhase() == Phase.DROP_TO_CRIB && myCards.contains(x, y)) {
                    if (dragSource == centerCards) {
                        completeCardDrag(myCards);
                        cardBeingDragged.setHidden(false);

                        getState().sendMoveToServer(cardBeingDragged.getCard(), true);
                        refreshInfoMessages();

                    } else {
                        revertCardDrag(true);
                    }
                } else {
                    revertCardDrag(false);
                }
            } else {
                if (dragSource == myCards) {
                    if (forwardDrag || getState().canDropToCrib()) {

                        completeCardDrag(centerCards);
                        if (getState().getPhase() == Phase.DROP_TO_CRIB) {
                            cardBeingDragged.setHidden(true);
                        } else {
                            cardBeingDragged.getCard().setTag(Side.BLACK);
                        }
                        getState().sendMoveToServer(cardBeingDragged.getCard(), false);
                        refreshInfoMessages();
                        if (getState().getPhase() == Phase.DROP_TO_CRIB && myCards.cards.size() == getState().getTable().getDealSize() - 2 && !canUndo()) {
                            confirmCrib();
                        }
                    } else {
                        revertCardDrag(false);
                    }
                } else {
                    if (getState().getPhase() == Phase.DROP_TO_CRIB) {
                        completeCardDrag(myCards);
                        cardBeingDragged.setHidden(false);
                        getState().sendMoveToServer(cardBeingDragged.getCard(), true);
                        refreshInfoMessages();
                    }
                }
            }
            // Cleared under the lock, so onDrawFrame and later drag events stop treating this card
            // as held.
            cardBeingDragged = null;
            refreshManualScoringViews();

        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    @Override
    public void onDragCancelled() {
        // The card's current position is used as the drop point, and the same rules as a normal
        // release apply.
        if (cardBeingDragged != null) {
            stopDraggingCard(true, cardBeingDragged.getPosition().getX(), cardBeingDragged.getPosition().getY());
        }
    }

    @Override
    public void onDragStoped(float x, float y, float averageVelocityX, float averageVelocityY) {
        if (cardBeingDragged != null) {
            // The release point is flipped into GL y; the velocities are not used.
            stopDraggingCard(false, x, renderer.viewHeight - y);
        }
    }

    @Override
    public void onGameStarted() {
        refresh();
    }

    @Override
    public void onRoundStarted() {
        //nothing to do
    }

    @Override
    public void onTurnChanged(Color color) {
        //nothing to do
    }

    @Override
    public void onRoundFinished() {
        //nothing to do
    }

    @Override
    public void onGameFinished() {
        //nothing to do
    }

    /**
     * True once the first surface layout has run.
     */
    public boolean isInitialized() {
        return renderer != null && renderer.initialized;
    }

    public GameBoard.OnInitializedListener getOnInitializedListener() {
        return onInitializedListener;
    }

    public void setOnInitializedListener(GameBoard.OnInitializedListener onInitializedListener) {
        this.onInitializedListener = onInitializedListener;
    }

    /**
     * Moves every center card, last first, to discardPile. Card k starts after 500 + 200k ms, so
     * three cards start at 500, 700 and 900 ms. Only the card that empties the center notifies the
     * listener, so with an empty center the listener is never called. When the target is the
     * stock, each card is also added to the discard strip once it lands.
     */
    private void discardCenter(final CardsLayout discardPile, final AnimationListener listener) {
        renderer.drawLock.lock();
        try {
            int index = 0;
            while (centerCards.cards.size() > 0) {
                final CardView cardView = centerCards.removeLast();
                final boolean lastCard = centerCards.cards.size() == 0;
                discardPile.add(cardView);
                cardView.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        cardView.setAnimationListener(null);
                        discardPile.relayout();
                        if (discardPile == stockCards) {
                            discard.addCard(cardView.getCard());
                        }

                        if (lastCard && listener != null) {
                            listener.onAnimationEnd();
                        }
                    }
                });
                cardView.setPosition(discardPile.getPosition(cardView), true, 250, index * 200 + 500);
                index++;
            }
            // The opponent row is then cut down to the deal size minus two cards, which continue
            // the same stagger but get no listener.
            while (hisCards.getCards().size() > getState().getTable().getDealSize() - 2) {
                CardView cardView = hisCards.removeLast();
                discardPile.add(cardView);
                cardView.setPosition(discardPile.getPosition(cardView), true, 250, index * 200 + 500);
                index++;
            }
        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    /**
     * Shows the updated info at once. After 500 ms the center cards slide onto the stock, and
     * after 2000 ms moves are unlocked, so the player cannot drag during the animation.
     */
    @Override
    public void onCenterCardsDiscard() {
        if (renderer == null || renderer.initialized == false) {
            return;
        }

        renderer.drawLock.lock();
        try {
            refreshInfoMessages();
            lockMoves = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    discardCenter(stockCards, null);
                }
            }, 500);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lockMoves = false;
                }
            }, 2000);
        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    /**
     * Only moves between a hand and the center are allowed; any other pair throws. The card view
     * is found by card, gets the new card data (for example a revealed value), and animates to its
     * new slot.
     */
    @Override
    public void onCardMoved(PileType source, PileType destination, Card card) {
        if (renderer == null || renderer.initialized == false) {
            return;
        }
        renderer.drawLock.lock();
        try {
            CardsLayout fromPile;
            CardsLayout toPile;

            if ((source == PileType.NORTH_CARDS || source == PileType.SOUTH_CARDS) && destination == PileType.CENTER_CARDS) {
                fromPile = state.isMyPile(source) ? myCards : hisCards;
                toPile = centerCards;
                refreshInfoMessages();
            } else if (source == PileType.CENTER_CARDS && (destination == PileType.NORTH_CARDS || destination == PileType.SOUTH_CARDS)) {
                fromPile = centerCards;
                toPile = state.isMyPile(destination) ? myCards : hisCards;
            } else {
                throw new IllegalArgumentException(source + " " + destination + " " + card);
            }

            CardView cardView = fromPile.find(card);
            cardView.setCard(card);
            fromPile.remove(cardView);
            toPile.add(cardView);
            cardView.setPosition(toPile.getPosition(cardView), true);
            fromPile.relayout();
            toPile.relayout();
            refreshManualScoringViews();

        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    /**
     * Handles the starter card. Stock and crib are emptied, and the layout is re-run so they
     * become visible in PLAY. The starter then appears at the center row's midpoint and slides
     * onto the stock. The center cards are turned into unknown cards and sent to the crib, along
     * with any surplus opponent cards.
     */
    @Override
    public void onFirstCardRecieved(Card firstCard) {
        if (renderer == null || renderer.initialized == false) {
            return;
        }
        renderer.drawLock.lock();
        try {
            stockCards.replaceAll(new ArrayList<>());
            cribCards.replaceAll(new ArrayList<>());
            renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);
            CardView firstCardView = new CardView(firstCard, centerCards.getFrame().centerX(), centerCards.getFrame().centerY(), 0);
            stockCards.add(firstCardView);
            firstCardView.setPosition(stockCards.getPosition(firstCardView), true);
            for (CardView c : centerCards.getCards()) {
                c.setCard(new Card());
            }
            discardCenter(cribCards, null);
        } finally {
            renderer.drawLock.unlock();
            requestRender();

        }
    }

    /**
     * Stale queued show scores are dropped. The center is cleared into the stock and then the show
     * starts, but if a center card is still animating the step waits for that card's animation to
     * end.
     */
    @Override
    public void onDealRecieved() {
        if (renderer == null || renderer.initialized == false) {
            return;
        }
        renderer.drawLock.lock();
        try {
            delayedScores.clear();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    renderer.drawLock.lock();
                    try {
                        discardCenter(stockCards, new AnimationListener() {
                            @Override
                            public void onAnimationEnd() {
                                startShow();
                            }
                        });
                    } finally {
                        renderer.drawLock.unlock();
                        requestRender();
                    }
                }
            };
            boolean animated = false;
            for (CardView cardView : centerCards.getCards()) {
                if (cardView.isAnimating()) {
                    animated = true;
                    cardView.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationEnd() {
                            r.run();
                        }
                    });
                    break;
                }
            }
            if (!animated) {
                r.run();
            }
        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }


    /**
     * After refresh puts every card in its final slot, each hand card is moved instantly to a
     * point at the left of the center row and then animated back over 300 ms. Opponent cards go
     * first, each starting 100 ms after the previous one. One of four shuffle sounds is played.
     */
    @Override
    public void onNewRound() {
        if (renderer == null || renderer.initialized == false) {
            return;
        }
        renderer.drawLock.lock();
        try {
            refresh();

            int delay = 0;
            Position centerPosition = new Position(myCards.getFrame().left + CardView.DEFAULT_WIDTH / 2, centerCards.getFrame().bottom + CardView.DEFAULT_HEIGHT / 2, CardView.DEFAULT_WIDTH, CardView.DEFAULT_HEIGHT, 0);
            List<CardView> allCards = new ArrayList<CardView>();
            allCards.addAll(hisCards.getCards());
            allCards.addAll(myCards.getCards());
            for (CardView cardView : allCards) {
                Position dest = cardView.getPosition();
                cardView.setPosition(centerPosition, false);
                cardView.setPosition(dest, true, 300, delay);
                delay += 100;
            }
            SoundEngine.getInstance().playRandomSound(SoundEngine.Category.GLOBAL, SoundEngine.Sound.SHUFF1, SoundEngine.Sound.SHUFF2, SoundEngine.Sound.SHUFF3, SoundEngine.Sound.SHUFF4);
        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    @Override
    public void onScoreChanged() {
        //nothing to do
    }

    /**
     * Updates the cards already in the local row in place from the model's pile.
     */
    @Override
    public void onMyCardsRecieved() {
        if (renderer == null || renderer.initialized == false) {
            return;
        }
        renderer.drawLock.lock();
        try {
            this.myCards.updateAll(state.getMyPile().getCards());
        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    @Override
    public void onPhaseChanged() {
        //nothing to do
    }

    /**
     * BLACK scores go to the black side; any other side goes to red.
     */
    @Override
    public void onScoreDuringPlay(Side side, PlayCombination combination, int score) {
        if (renderer == null || renderer.initialized == false) {
            return;
        }

        renderer.drawLock.lock();
        try {
            if (side == Side.BLACK) {
                this.scoreBoard.increaseScore(Side.BLACK, score);
            } else {
                this.scoreBoard.increaseScore(Side.RED, score);
            }
            refreshInfoMessages();
        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    /**
     * One show-phase score waiting to be played back: the pile it belongs to, the combination, and
     * the points.
     */
    private static class DelayedScore {

        public final GameState.PileType pileType;
        public final ShowCombination combination;
        public final int amount;

        private DelayedScore(GameState.PileType pileType, ShowCombination combination, int amount) {
            this.pileType = pileType;
            this.combination = combination;
            this.amount = amount;
        }

    }

    /**
     * Switches the table to the show layout with fresh pile contents and empty per-pile score
     * lists. It then starts the score chain on the main thread after playing a sound and clearing
     * the three info views.
     */
    private void startShow() {
        renderer.drawLock.lock();
        try {
            renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);
            centerCards.replaceAll(state.getPile(GameState.PileType.CENTER_CARDS).getCards());
            myCards.replaceAll(state.getMyPile().getCards());
            hisCards.replaceAll(state.getHisPile().getCards());
            for (GameState.PileType type : EnumSet.of(GameState.PileType.SOUTH_CARDS, GameState.PileType.NORTH_CARDS, GameState.PileType.CENTER_CARDS)) {
                activatedScore.put(type, new ArrayList<DelayedScore>());
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    SoundEngine.getInstance().playSound(SoundEngine.Sound.ACT, SoundEngine.Category.GLOBAL);
                    myInfoView.setText("");
                    centerInfoView.setText("");
                    hisInfoView.setText("");
                    addNextDelayedScore();
                }
            });
        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    /**
     * Plays back one queued score and chains to the next. When the queue is empty it detaches the
     * board listener and refreshes. Crib scores go to the dealer's side; hand scores go to black
     * if the pile is the local one. The view text lists every score so far for that pile; for
     * example, a second score on the local hand shows both combination lines.
     */
    private void addNextDelayedScore() {
        if (delayedScores.size() == 0) {
            scoreBoard.setAnimationListener(null);
            refresh();
            return;
        }
        final DelayedScore ds = delayedScores.remove(0);
        List<DelayedScore> pileScores = activatedScore.get(ds.pileType);

        pileScores.add(ds);
        Side side;

        if (ds.pileType == GameState.PileType.CENTER_CARDS) {
            if (getState().getDealer() == getState().getBlackPlayer()) {
                side = Side.BLACK;
            } else {
                side = Side.RED;
            }
        } else {
            if (getState().getMyPileType() == ds.pileType) {
                side = Side.BLACK;
            } else {
                side = Side.RED;
            }
        }
        scoreBoard.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd() {
                // Posted rather than called directly, so the next step always runs on the main
                // thread, whichever thread ends the board animation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addNextDelayedScore();
                    }
                });
            }
        });
        renderer.drawLock.lock();
        try {
            scoreBoard.increaseScore(side, ds.amount);
        } finally {
            renderer.drawLock.unlock();
            requestRender();
        }
        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (DelayedScore dss : pileScores) {
            if (first) {
                first = false;
            } else {
                b.append('\n');
            }

            b.append(dss.combination.getMessage(dss.amount));
        }
        String message = b.toString();

        if (ds.pileType == PileType.CENTER_CARDS) {
            centerInfoView.setText(formatInfoMessage(true, getState().getDealer(), message));
        } else {
            if (side == Side.BLACK) {
                myInfoView.setText(formatInfoMessage(false, getState().getBlackPlayer(), message));
            } else if (side == Side.RED) {
                hisInfoView.setText(formatInfoMessage(false, getState().getRedPlayer(), message));
            }
        }
    }

    /**
     * Only queues the score; startShow plays the queue back once the center has been cleared.
     */
    @Override
    public void onScoreDuringShow(PileType pileType, ShowCombination combination, int amount) {
        delayedScores.add(new DelayedScore(pileType, combination, amount));
    }


    @Override
    public void onConnectionProblemsStart() {
        //nothing to do
    }

    @Override
    public void onConnectionProblemsEnd() {
        //nothing to do
    }

    @Override
    public void onOpponentLostConnection() {
        //nothing to do
    }

    @Override
    public void onOpponentReconnected() {
        //nothing to do
    }

    @Override
    public void onReject() {
        //nothing to do
    }

    /**
     * Re-shows the model's messages once counting ends.
     */
    @Override
    public void onScoreCountingComplete(Side side) {
        refreshInfoMessages();
    }

    @Override
    public void onZoomIn(float centerX, float centerY) {
        //nothing to do
    }

    @Override
    public void onZoomOut(float centerX, float centerY) {
        //nothing to do
    }

    /**
     * Takes the open cards in the center as the crib pair. With fewer than two, the missing ones
     * stay null; with three open cards A, B and C, the pair is A and C.
     */
    public void confirmCrib() {
        Card cribCard1 = null;
        Card cribCard2 = null;
        for (CardView cv : centerCards.getCards()) {
            if (cv.getCard().isOpen()) {
                if (cribCard1 == null) {
                    cribCard1 = cv.getCard();
                } else {
                    cribCard2 = cv.getCard();
                }
            }
        }
        getState().confirmCrib(cribCard1, cribCard2);
    }

    public void confirmFinalScore() {
        getState().confirmFinalScore();
        refreshManualScoringViews();
    }

    /**
     * Undo needs both the game's permission and the user's setting.
     */
    public boolean canUndo() {
        return getState().canUndo() && SettingPreferences.Companion.getInstance().getAllowUndo();
    }

    /**
     * Applies only to tables with manual scoring. It hides both scoring panels and shows the info
     * views, then shows the center panel with a submit button when the model is waiting for the
     * local player's score in play. In the show phase, when a final score needs confirming, it
     * shows the hand panel, plus the crib panel for the dealer, both without submit buttons.
     */
    private void refreshManualScoringViews() {
        if (!getState().getTable().isManualScoring()) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshManualScoringViews();
                }
            });
            return;
        }
        centerManualScoring.setVisibility(View.INVISIBLE);
        bottomManualScoring.setVisibility(View.INVISIBLE);
        centerInfoView.setVisibility(View.VISIBLE);
        myInfoView.setVisibility(View.VISIBLE);
        if (getState().getPhase() == Phase.PLAY && getState().isMyTurn() && getState().isWaitingForScore()) {
            centerManualScoring.setVisibility(View.VISIBLE);
            centerManualScoring.setPoints(getState().getManualScore(PileType.CENTER_CARDS));
            centerManualScoring.setSubmitButtonVisibility(View.VISIBLE);
            centerInfoView.setVisibility(View.INVISIBLE);

        } else if (getState().getPhase() == Phase.SHOW && getState().shouldConfirmFinalScore() && getState().imPlaying()) {
            if (getState().getDealer() == getState().getBlackPlayer()) {
                centerManualScoring.setVisibility(View.VISIBLE);
                centerManualScoring.setSubmitButtonVisibility(View.GONE);
                centerManualScoring.setPoints(getState().getManualScore(PileType.CENTER_CARDS));
                centerInfoView.setVisibility(View.INVISIBLE);
            }
            bottomManualScoring.setVisibility(View.VISIBLE);
            bottomManualScoring.setSubmitButtonVisibility(View.GONE);
            bottomManualScoring.setPoints(getState().getManualScore(getState().getMyPileType()));
            myInfoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The center panel scores the center pile; any other panel scores the local pile. The picker
     * gets a copy of that pile's cards and opens with its current manual score, in show mode
     * during SHOW.
     */
    @Override
    public void onSelectPoints(final ManualScoringView view) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSelectPoints(view);
                }
            });
            return;
        }
        manualScoreForPile = view == centerManualScoring ? PileType.CENTER_CARDS : getState().getMyPileType();
        ArrayList<Card> allCards = new ArrayList<Card>(getState().getPile(manualScoreForPile).getCards());
        manualPickerView.setCards(allCards, getState().getPhase() == Phase.SHOW);
        manualPickerView.setVisibility(View.VISIBLE);
        manualPickerView.show(getState().getManualScore(manualScoreForPile));
    }

    /**
     * The score is stored in the model and shown on the matching panel; the picker is hidden
     * afterwards on the main thread.
     */
    @Override
    public void onScorePicked(int score) {
        getState().setManualScore(manualScoreForPile, score);
        if (manualScoreForPile == PileType.CENTER_CARDS) {
            centerManualScoring.setPoints(score);
        } else {
            bottomManualScoring.setPoints(score);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                manualPickerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Always submits the center pile's score, since only the center panel gets a visible submit
     * button.
     */
    @Override
    public void onSubmitPoints(ManualScoringView view) {
        getState().confirmScore(getState().getManualScore(PileType.CENTER_CARDS));
        refreshManualScoringViews();
    }


}
