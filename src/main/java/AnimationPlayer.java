import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation display and playback controller.
 * Manages a set of animation sequences and plays back the frames of the current one.
 */
public final class AnimationPlayer {
    public int originX, originY;
    public int boundsWidth, boundsHeight;
    public int offsetX, offsetY;
    private AnimationSequence[] sequences;

    private AnimationSequence currentSequence;
    private int frameIndex;
    private int frameElapsed;
    private boolean restartOnFrame;
    private int repeatMode;
    private int repeatsLeft;

    private static boolean cacheEnabled = true;
    private static Vector activeBuffers;
    private static Vector freeBuffers;

    public AnimationPlayer(AnimationSequence[] sequences) {
	initSequences(sequences, -2);
    }

    public AnimationPlayer(AnimationSequence[] sequences, boolean loop) {
	initSequences(sequences, loop ? -1 : 1);
    }

    public AnimationPlayer() {
    }

    private void initSequences(AnimationSequence[] driver, int mode) {
		if (this.sequences != null) {
			AnimationPlayer animation = this;
			if (this.sequences != null) {
				int remaining = animation.sequences.length;

				while(true) {
					--remaining;
					if (remaining < 0) {
						Resources.purge();
						animation.sequences = null;
						break;
					}

					animation.sequences[remaining].release();
				}
			}
		}

		this.sequences = driver;
		int index = driver.length;

		while(true) {
			--index;
			if (index < 0) {
				this.setSequence(0, mode, true);
				return;
			}

			Resources.addReference(driver[index], 1);
		}

    }

    public final AnimationSequence getSequence() {
		return this.currentSequence;
    }

    public final FrameElement[] getFrames() {
       return this.currentSequence.getFrame(this.frameIndex).getElements();
    }

    public final FrameElement getCurrentFrame() { return this.currentSequence.getFrame(this.frameIndex).getElement(0); }
    public final FrameElement getFirstFrame() { return this.currentSequence.getFrame(0).getElement(0); }

    public final void advance(int time) {
		if(time < 0) {
			try { throw new IllegalArgumentException("adsffadsdfasdsaf not supported"); } catch (Exception e) { e.printStackTrace(); }
		}

		int frameDuration = this.currentSequence.getFrameDuration(this.frameIndex);
		for (this.frameElapsed += time; this.frameElapsed >= frameDuration; frameDuration = this.currentSequence.getFrameDuration(this.frameIndex)) {
			this.frameElapsed -= frameDuration;
			if (this.restartOnFrame) {
				this.frameElapsed = 0;
			}

			int frameCount = this.currentSequence.getFrameCount();
			++this.frameIndex;
			if (this.frameIndex >= frameCount) {
				if (this.repeatsLeft > 0) {
					--this.repeatsLeft;
				}

				this.frameIndex = 0;
				if (this.repeatsLeft == 0) {
					this.frameIndex = frameCount - 1;
					this.frameElapsed = frameDuration - 1;
					break;
				}
			}
		}

    }

    public final void paint(Graphics graphics, int x, int y) {
		Engine.getPainter().setGraphics(graphics);
		Painter painter = Engine.getPainter();
		int color = painter.getColor();
		int time = this.currentSequence.getFrameStart(this.frameIndex) + this.frameElapsed;
		AnimationSequence seq = this.currentSequence;
		// nothing is drawn while the tint color is fully transparent
		if ((color & ~0x00FFFFFF) != 0) {
			AnimationFrame frame = seq.getFrame(this.frameIndex);
			int drawX = seq.getOriginX();
			int drawY = seq.getOriginY();
			boolean singleImage = false;
			int transform = 0;
			boolean hasAdvancedCommand = false;
			ImageBuffer buffer = null;
			if (painter.getColor() != -8355712 || painter.getScaleX() != 1024 || painter.getScaleY() != 1024 || painter.getRotation() != 0 || painter.getShear() != 0 || painter.getFilterX() > 1 || painter.getFilterY() > 1) {
				int[][] drawCommand = frame.getCommands();
				int commandLength = drawCommand.length;

				if (painter.getFilterX() > 1 || painter.getFilterY() > 1) {
					hasAdvancedCommand = true;
				}

				int[] cmd;
				for (int n = 0; n < commandLength; n++) {
					switch ((cmd = drawCommand[n])[0]) {
						case 1:
							if (commandLength == 1) {
								singleImage = true;
								drawX = -cmd[1];
								drawY = -cmd[2];
								buffer = Resources.getImageBuffer(cmd[3]);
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
			if (color != -8355712) {
				renderOffscreen = true;
			}

			if (renderOffscreen) {
				boolean cached = cacheEnabled && seq.isCacheable();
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
						int index = freeBuffers.size();

						while (true) {
							--index;
							if (index < 0) {
								break;
							}

							candidate = (ImageBuffer)freeBuffers.elementAt(index);
							candidate.setSize(0, 0, 0);
							if (width <= candidate.getWidth() && height <= candidate.getHeight()) {
								freeBuffers.removeElementAt(index);
								found = true;
								break;
							}
						}

						if (!found) {
							candidate = new ImageBuffer(width * 12 / 10, height * 12 / 10);
						}

						if (width != candidate.image.getWidth() || height != candidate.getHeight()) {
							candidate.setSize(0, width, height);
						}

						activeBuffers.addElement(candidate);
						buffer = candidate;
					}

					if (!painter.isPrepared(buffer)) {
						painter.pushState();
						int alpha = painter.getAlpha();
						painter.reset();
						painter.setAlpha(alpha);
						painter.setTarget(buffer, width, height);
						painter.setOrigin(0, 0);
						painter.clear(buffer);
						seq.paint(drawX, drawY, time);
						painter.popState();
					}
				}
				int savedX = painter.getOriginX();
				int savedY = painter.getOriginY();
				painter.setOrigin(x, y);
				painter.drawImage(buffer, -drawX, -drawY, transform, 20);
				painter.setOrigin(savedX, savedY);
				if (!cached && !singleImage) {
					activeBuffers.removeElement(buffer);
					freeBuffers.addElement(buffer);
				}
			} else {
				seq.paint(x, y, time);
			}

		}

    }

    public final void restart() {
		this.setSequence(0, 1, false);
    }

    public final void setSequence(int index, int mode, boolean restart) {
		this.currentSequence = (this.sequences[index]);
		this.repeatMode = mode;
		this.restartOnFrame = restart;
		this.setFrame(0);
    }

    public final int indexOfSequence() {
		int index;
		for (index = 0; this.currentSequence != sequences[index]; ++index) {
		}

		return index;
    }

    public final int getSequenceCount() {
		return this.sequences.length;
    }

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

    public final int getAnchorFlags() {
		return this.currentSequence.getAnchorFlags();
    }

    public static Image createImage(int id) {
	return Resources.loadImage(id, 0, 2);
    }

    public static AnimationSequence[] createSequence(int id) {
	return Resources.loadSequences(new int[]{id});
    }

    public static AnimationSequence[] createSequencesFrom(int[] idArray) {
	return Resources.loadSequences(idArray);
    }

    public final void advanceNoWrap(int time) {
		AnimationPlayer animation = this;
		this.setFrame(0);
		boolean savedRestart = animation.restartOnFrame;
		animation.restartOnFrame = false;
		animation.advance(time);
		animation.restartOnFrame = savedRestart;
    }
}
