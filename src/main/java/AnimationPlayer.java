/*
 * Plays back frame sequences over time and draws the current frame, either straight to the screen
 * or through an offscreen buffer when the painter's state calls for one. initSequences adds cache
 * references for the sequences, and setAnimation then setFrame select one and reset the counters.
 * update advances frameIndex and frameElapsed, and draw turns them into a playback time for
 * Frame.draw. Buffers not owned by a ready sequence come from two static vectors shared by every
 * instance; each draw moves its buffer from the active list back to the free list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation display and playback controller.
 * Manages a set of animation sequences and plays back the frames of the current one.
 */
public final class AnimationPlayer {
    public int x, y;
    public int life, vx, vy;
    public int boundsWidth, boundsHeight;
    public int offsetX, offsetY;
    /**
     * Every sequence this player holds; each one gets a cache reference in initSequences, which
     * releases them when a new set is installed.
     */
    private Frame[] sequences;

    private Frame currentSequence;
    private int frameIndex;
    private int frameElapsed;
    /**
     * When true, time left over after a frame ends is dropped, so one update call advances at most
     * one frame.
     */
    private boolean restartOnFrame;
    /**
     * -1 loops forever, a positive value is a play count, and -2 makes setFrame take looping from
     * the sequence's isLooping flag.
     */
    private int repeatMode;
    private int repeatsLeft;

    /**
     * Pool of offscreen buffers shared by all players; freeBuffers holds reusable ones and
     * activeBuffers those in use during a draw.
     */
    private static boolean cacheEnabled = true;
    private static Vector activeBuffers;
    private static Vector freeBuffers;

    public AnimationPlayer(Frame[] sequences) {
	initSequences(sequences, -2);
    }

    public AnimationPlayer(Frame[] sequences, boolean loop) {
	initSequences(sequences, loop ? -1 : 1);
    }

    public AnimationPlayer() {
    }

    /**
     * Releases the parts of any previous set and purges unused cache entries before adding
     * references for the new set, then starts sequence 0 in restart mode. The array must hold at
     * least one sequence, because sequences[0] is selected.
     */
    private void initSequences(Frame[] sequences, int mode) {
		if (this.sequences != null) {
			if (this.sequences != null) {
				int remaining = this.sequences.length;

				while(true) {
					--remaining;
					if (remaining < 0) {
						ImageCache.purgeUnused();
						this.sequences = null;
						break;
					}

					this.sequences[remaining].releaseParts();
				}
			}
		}

		this.sequences = sequences;
		int index = sequences.length;

		while(true) {
			--index;
			if (index < 0) {
				this.setAnimation(0, mode, true);
				return;
			}

			ImageCache.addRefs(sequences[index], 1);
		}

    }

    public final Frame getSequence() {
		return this.currentSequence;
    }

    public final FrameElement[] getFrames() {
       return this.currentSequence.getPart(this.frameIndex).getElements();
    }

    public final FrameElement getCurrentFrame() { return this.currentSequence.getPart(this.frameIndex).getElement(0); }
    public final FrameElement getFirstFrame() { return this.currentSequence.getPart(0).getElement(0); }

    /**
     * Worked case: three 100-unit frames, one play, frameElapsed 50, time 280. The total 330 steps
     * through frames 1 and 2 to 30; the wrap drops repeatsLeft to 0, which clamps the player to
     * frame 2 with elapsed 99 and makes isFinished true. Further calls re-clamp it the same way.
     */
    public final void update(int time) {
		if(time < 0) {
			try { throw new IllegalArgumentException("adsffadsdfasdsaf not supported"); } catch (Exception e) { e.printStackTrace(); }
		}

		int frameDuration = this.currentSequence.getDuration(this.frameIndex);
		for (this.frameElapsed += time; this.frameElapsed >= frameDuration; frameDuration = this.currentSequence.getDuration(this.frameIndex)) {
			this.frameElapsed -= frameDuration;
			if (this.restartOnFrame) {
				this.frameElapsed = 0;
			}

			int frameCount = this.currentSequence.getPartCount();
			++this.frameIndex;
			if (this.frameIndex >= frameCount) {
				if (this.repeatsLeft > 0) {
					--this.repeatsLeft;
				}

				this.frameIndex = 0;
				// A count of 0 pins the last frame one unit before its end, so draw keeps showing
				// its final pose; -1 never reaches 0 and wraps to frame 0.
				if (this.repeatsLeft == 0) {
					this.frameIndex = frameCount - 1;
					this.frameElapsed = frameDuration - 1;
					break;
				}
			}
		}

    }

    public final void draw(Graphics graphics, int x, int y) {
		Utility.getPainter().setGraphics(graphics);
		Painter painter = Utility.getPainter();
		int color = painter.getColor();
		// Playback time within the sequence is the current frame's start plus the time spent in
		// it.
		int time = this.currentSequence.getStart(this.frameIndex) + this.frameElapsed;
		Frame seq = this.currentSequence;
		// nothing is drawn while the tint color is fully transparent
		if ((color & ~0x00FFFFFF) != 0) {
			FramePart frame = seq.getPart(this.frameIndex);
			int drawX = seq.getLeft();
			int drawY = seq.getTop();
			boolean singleImage = false;
			int transform = 0;
			boolean hasAdvancedCommand = false;
			ImageBuffer buffer = null;
			// The command scan runs only if some painter setting differs from the values checked
			// here; otherwise the sequence is drawn directly.
			if (painter.getColor() != -8355712 || painter.getScaleX() != 1024 || painter.getScaleY() != 1024 || painter.getRotation() != 0 || painter.getShear() != 0 || painter.getFilterX() > 1 || painter.getFilterY() > 1) {
				int[][] drawCommand = frame.getCommands();
				int commandLength = drawCommand.length;

				if (painter.getFilterX() > 1 || painter.getFilterY() > 1) {
					hasAdvancedCommand = true;
				}

				int[] cmd;
				// The first command of type 1, 7 or 9, or of type 5 with cmd[4] != cmd[5] under
				// rotation, sets hasAdvancedCommand and ends the scan. A lone type 1 command also
				// lets its cached buffer be drawn directly with its flip bits.
				for (int n = 0; n < commandLength; n++) {
					switch ((cmd = drawCommand[n])[0]) {
						case 1:
							if (commandLength == 1) {
								singleImage = true;
								drawX = -cmd[1];
								drawY = -cmd[2];
								buffer = ImageCache.getBuffer(cmd[3]);
								int transFlags = cmd[4];
								if ((transFlags & 1) != 0) {
									transform = 1;
								}
								if ((transFlags & 2) != 0) {
									transform |= 2;
								}

							}
							break;

						case 5:
							if (cmd[4] != cmd[5] && painter.getRotation() != 0) {
								break;
							}
							continue;

						case 7:
						case 9:
							break;

						default:
							continue;
					}

					hasAdvancedCommand = true;
					break;
				}

			}

			boolean renderOffscreen = hasAdvancedCommand;
			// Any color other than -8355712 forces offscreen drawing even if no command qualified.
			if (color != -8355712) {
				renderOffscreen = true;
			}

			if (renderOffscreen) {
				boolean cached = cacheEnabled && seq.isReady();
				if (!singleImage) {
					int width = seq.getWidth();
					int height = seq.getHeight();
					if (cached) {
						buffer = frame.getCachedBuffer();
					} else {
						if (activeBuffers == null) {
							activeBuffers = new Vector();
							freeBuffers = new Vector();
						}

						boolean found = false;
						ImageBuffer candidate = null;
						// Searches the free pool from the end for a buffer at least width by
						// height, removing the first match from the pool.
						int index = freeBuffers.size();

						while (true) {
							--index;
							if (index < 0) {
								break;
							}

							candidate = (ImageBuffer)freeBuffers.elementAt(index);
							candidate.setClipRegion(0, 0, 0);
							if (width <= candidate.getWidth() && height <= candidate.getHeight()) {
								freeBuffers.removeElementAt(index);
								found = true;
								break;
							}
						}

						if (!found) {
							// New buffers are made 20% larger so slightly bigger sequences can
							// reuse them; 50 by 40 gives 60 by 48.
							candidate = new ImageBuffer(width * 12 / 10, height * 12 / 10);
						}

						// An oversized buffer is clipped to the sequence size so only that area is
						// cleared and drawn.
						if (width != candidate.image.getWidth() || height != candidate.getHeight()) {
							candidate.setClipRegion(0, width, height);
						}

						activeBuffers.addElement(candidate);
						buffer = candidate;
					}

					// Renders into the buffer only when the painter does not report it prepared.
					// It keeps the alpha, resets the other painter settings and draws at origin
					// 0,0, then restores the saved state.
					if (!painter.isPrepared(buffer)) {
						painter.pushState();
						int alpha = painter.getAlpha();
						painter.reset();
						painter.setAlpha(alpha);
						painter.setTarget(buffer, width, height);
						painter.setOrigin(0, 0);
						painter.clear(buffer);
						seq.draw(drawX, drawY, time);
						painter.popState();
					}
				}
				// Moves the origin to (x, y) just for this blit, using anchor 20 (TOP|LEFT), and
				// then puts the previous origin back.
				int savedX = painter.getOriginX();
				int savedY = painter.getOriginY();
				painter.setOrigin(x, y);
				painter.drawImage(buffer, -drawX, -drawY, transform, 20);
				painter.setOrigin(savedX, savedY);
				// Pooled buffers go back to the free list once drawn; cached and single-image
				// buffers belong to the frames.
				if (!cached && !singleImage) {
					activeBuffers.removeElement(buffer);
					freeBuffers.addElement(buffer);
				}
			} else {
				seq.draw(x, y, time);
			}

		}

    }

    /**
     * Replays sequence 0 exactly once, keeping leftover time between frames.
     */
    public final void restart() {
		this.setAnimation(0, 1, false);
    }

    public final void setAnimation(int index, int mode, boolean restart) {
		this.currentSequence = this.sequences[index];
		this.repeatMode = mode;
		this.restartOnFrame = restart;
		this.setFrame(0);
    }

    /**
     * Finds the current sequence by identity, so it relies on currentSequence coming from
     * this.sequences.
     */
    public final int indexOfSequence() {
		int index;
		for (index = 0; this.currentSequence != sequences[index]; ++index) {
		}

		return index;
    }

    public final int getSequenceCount() {
		return this.sequences.length;
    }

    /**
     * Resets playback to the given frame with zero elapsed time and the repeat count taken from
     * repeatMode.
     */
    public final void setFrame(int frameIndex) {
		this.frameIndex = frameIndex;
		this.repeatsLeft = this.repeatMode;
		if (this.repeatMode == -2) {
			this.repeatsLeft = 1;
			if (this.currentSequence.isLooping()) {
				this.repeatsLeft = -1;
			}
		}

		this.frameElapsed = 0;
    }

    public final int getFrameIndex() {
		return this.frameIndex;
    }

    public final boolean isFinished() {
		return this.repeatsLeft == 0;
    }

    public final int getDirection() {
		return this.currentSequence.getDirection();
    }

    public final int getOffsetX() {
		return this.currentSequence.getOffsetX();
    }

    public final int getOffsetY() {
		return this.currentSequence.getOffsetY();
    }

    public final int getWidth() {
		return this.currentSequence.getWidth();
    }

    public final int getHeight() {
		return this.currentSequence.getHeight();
    }

    /**
     * Anchor is the negated horizontal offset of the current sequence.
     */
    public final int getAnchor() {
		return -this.currentSequence.getOffsetX();
    }

    public final int getAnchorFlags() {
		return this.currentSequence.getAnchorFlags();
    }

    public static Image createImage(int id) {
	return ImageCache.loadImage(id, 0, 2);
    }

    public static Frame[] createSequence(int id) {
	return ImageCache.loadFrames(new int[]{id});
    }

    public static Frame[] loadFrames(int[] idArray) {
	return ImageCache.loadFrames(idArray);
    }

    /**
     * Rewinds to frame 0 and replays time with carry-over, so the frame reached matches an
     * absolute time from the sequence start; the restart flag is restored afterwards.
     */
    public final void advanceNoWrap(int time) {
		this.setFrame(0);
		boolean savedRestart = this.restartOnFrame;
		this.restartOnFrame = false;
		this.update(time);
		this.restartOnFrame = savedRestart;
    }
}
