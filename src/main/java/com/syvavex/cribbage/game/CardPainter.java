package com.syvavex.cribbage.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.syvavex.base.BaseApplication;
import com.syvavex.cribbage.game.CardView.Position;
import com.syvavex.cribbage.game.model.Card;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws cards with the art of one assets folder: a face per card named after Card.toString() (e.g.
 * "TH.png") and "back.png". Each picture becomes a texture the first time it is drawn. Must be used
 * on the GL thread of the context it was made in.
 */
public class CardPainter {
	/** A set of card art: the assets folder that holds it, with border.png and border_2.png. */
	public static class Texture {
		public final String folder;

		Texture(String folder) {
			this.folder = folder;
		}
	}

	private static final String BACK = "back";

	private final Texture texture = new Texture("cards");
	private final Map<String, Sprite> sprites = new HashMap<String, Sprite>();
	private final List<CardView> queue = new ArrayList<CardView>();

	/** Loads the back at once, so missing art fails here rather than in the first frame. */
	public CardPainter(GL10 gl) {
		getSprite(gl, BACK);
	}

	public Texture getTexture() {
		return texture;
	}

	/** Queues a card for this frame; renderCards draws the queue in order (the last on top). */
	public void addCard(CardView cardView) {
		queue.add(cardView);
	}

	public void renderCards(GL10 gl) {
		for (CardView cardView : queue)
			draw(gl, cardView.getCard(), cardView.isHidden(), cardView.getDrawnPosition());
		queue.clear();
	}

	/** Draws the face, or the back for a face-down or unknown card. */
	void draw(GL10 gl, Card card, boolean faceDown, Position p) {
		Sprite sprite = getSprite(gl, faceDown || card.isUnknown() ? BACK : card.toString());
		gl.glPushMatrix();
		gl.glTranslatef(p.getX(), p.getY(), 0);
		gl.glRotatef(p.getAngle(), 0, 0, 1);
		sprite.setFrame(new RectF(-p.getWidth() / 2, p.getHeight() / 2, p.getWidth() / 2, -p.getHeight() / 2));
		sprite.render(gl);
		gl.glPopMatrix();
	}

	private Sprite getSprite(GL10 gl, String name) {
		Sprite sprite = sprites.get(name);
		if (sprite == null) {
			String path = texture.folder + "/" + name + ".png";
			try (InputStream in = BaseApplication.getInstance().getAssets().open(path)) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				sprite = new Sprite(gl, bitmap, false, false);
				bitmap.recycle();
			} catch (IOException e) {
				throw new RuntimeException("Cannot load " + path, e);
			}
			sprites.put(name, sprite);
		}
		return sprite;
	}
}
