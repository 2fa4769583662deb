/*
 * Runs a paged menu that shows one item of one screen at a time. Left and right keys cycle the
 * item with a horizontal slide, and select or back switch screens with a vertical slide. handleKey
 * only changes screen and cursor and starts an animation by setting scrollDir or moveDir. paint
 * advances those animations each frame and, once the old screen has slid out, calls init to
 * rebuild the item lists and swaps in the new screen. Keys are ignored while either animation
 * runs, and selections edit shared UiCore settings and save data or ask the host to change state.
 */
package common;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Image;
import main.GameCanvas;

public final class MenuScreen {

	private GameCanvas host;
	/**
	 * One array of string ids per screen index, rebuilt by init so toggles and unlocked levels
	 * show current values.
	 */
	private int[][] items;
	/**
	 * For each screen, the screen that back returns to, and the cursor to restore there; both are
	 * filled when the screen is entered.
	 */
	private int[] prevScreens = new int[10];
	private int[] savedCursors = new int[10];
	/**
	 * Title string id per screen, indexed by shownScreen.
	 */
	private int[] titles = {13, 14, 15, 30, 12, 4, 19, 1, 39, 22};
	public int screen;
	public int cursor;
	public Image background;
	private boolean difficultyChosen;
	private int scrollX;
	private int posY;
	private int scrollDir;
	private int moveDir;
	private int chosenDifficulty;
	/**
	 * screen and cursor change at once in handleKey, while shownScreen and drawCursor, which paint
	 * uses, follow only when the matching slide reaches its midpoint.
	 */
	private int shownScreen;
	private int drawCursor;
	public int homeY;
	/**
	 * A quarter screen below the bottom, e.g. 400 for a height of 320.
	 */
	public int hiddenY = UiCore.screenHeight + (UiCore.screenHeight >> 2);
	public boolean active = false;

	public MenuScreen(GameCanvas canvas) {
		host = canvas;
		homeY = UiCore.screenHeight;
		// Back from the main menu (screen 0) leads to screen 4, where select quits.
		prevScreens[0] = 4;
		scrollX = UiCore.centerX;
		background = UiCore.loadImage("BACK");
		init();
	}

	public final void init() {
		int[][] arr = new int[][] {{14, 15, 32, 16, 17, 11},
			new int[0],
			new int[0],
			new int[0],
			{35, 34},
			{7, 8, 9},
			new int[0],
			{57},
			new int[0],
			new int[0]
		};
		if (UiCore.langCount > 1) {
			// The sound item's id is 20 while sound is on and 21 while it is off; the language
			// entry appears only when there is more than one language.
			arr[2] = (new int[] {30, 20 + (UiCore.soundEnabled ? 0: 1)});
		} else {
			arr[2] = (new int[] {20 + (UiCore.soundEnabled ? 0: 1)});
		}
		if (UiCore.tutorialDone) {
			if (UiCore.hintShown) {
				arr[1] = (new int[] {18});
			} else {
				arr[1] = (new int[] {40, 18});
			}
		} else {
			arr[1] = (new int[] {18});
		}
		arr[3] = (new int[UiCore.langCount]);
		for (int j = 0; j < UiCore.langCount; j++) {
			arr[3][j] = 25 + j;
		}
		// Level screen 6 lists saveData[13] - 1 ids from 80, e.g. 3 gives 80 and 81; at 0 or below
		// it stays empty.
		int i = UiCore.saveData[13] - 1;
		if (i >= 0) {
			arr[6] = (new int[i]);
			for (int k = 0; k < i; k++) {
				arr[6][k] = 80 + k;
			}
		}
		if (screen == 5) {
			// Re-entering difficulty screen 5 starts on its second entry.
			cursor = 1;
		}
		items = arr;
		moveDir = 1;
		// Parks the text below the screen with moveDir 1 so paint slides it up to homeY.
		posY = hiddenY;
		host.rightSoftKey = 4;
		host.leftSoftKey = 5;
	}

	public final void release() {
		background = null;
		System.gc();
	}

	public final void handleKey(int key) {
		if (scrollDir != 0 || moveDir != 0) {
			return;
		}
		// On screen 4 any select quits, whichever item is shown.
		if (shownScreen == 4 && (key == -50 || key == Canvas.FIRE)) {
			host.quit();
		} else if (key == Canvas.LEFT && items[screen].length > 1) {
			cursor = cursor > 0 ? cursor - 1: items[screen].length - 1;
			// entry 2 of the main menu is skipped
			if (screen == 0 && cursor == 2) {
				// Recursing repeats the move, so entry 2 of screen 0 is passed over in either
				// direction.
				handleKey(key);
				return;
			}
			scrollDir = -1;
		} else if (key == Canvas.RIGHT && items[screen].length > 1) {
			cursor = cursor == items[screen].length - 1 ? 0: cursor + 1;
			if (screen == 0 && cursor == 2) {
				handleKey(key);
				return;
			}
			scrollDir = 1;
		} else if (key == Canvas.FIRE || key == -50) { // SELECT
			int i = items[screen][cursor];
			int j = screen;
			int k = cursor;
			// Id 18, and id 14 before the tutorial is done, both lead to difficulty screen 5.
			if (i != 18 && (UiCore.tutorialDone || i != 14)) {
				if (i == 57 || difficultyChosen) {
					for (int n = 0; n < 14; n++) {
						UiCore.saveData[n] = 0;
					}
					difficultyChosen = false;
					UiCore.heartsForSale = 1;
					UiCore.playingSelectedLevel = false;
					UiCore.gold = 0;
					UiCore.tutorialDone = false;
					UiCore.saveData[2] = 0;
					UiCore.difficulty = chosenDifficulty;
					// Difficulty 0 stores 3, difficulty 2 stores 1.
					UiCore.saveData[1] = (byte) (3 - UiCore.difficulty);
					UiCore.hintShown = false;
					UiCore.saveData[0] = 1;
					host.setState(128);
					UiCore.saveSettings(false);
				} else if (i == 11) {
					screen = 4;
				} else if (i == 14) {
					screen = 1;
				} else if (i == 15) {
					screen = 2;
				} else if (i == 30) {
					screen = 3;
				} else if (i != 20 && i != 21) {
					if (i != 23 && i != 24) {
						if (i == 71) {
							switch (UiCore.level) {
								case 0: {
									UiCore.level = 1;
									break;
								}
								case 1: {
									UiCore.level = 2;
									break;
								}
								case 2: {
									UiCore.level = 0;
									break;
								}
							}
							UiCore.saveSettings(false);
						} else if (screen == 5) {
							// The choice is kept before cursor is reset, so the replayed select
							// below starts a new game with it on the first screen-5 item, which
							// takes the difficultyChosen branch.
							chosenDifficulty = cursor;
							if (UiCore.tutorialDone)
							{
								screen = 7;
							}
							else
							{
								difficultyChosen = true;
								cursor = 0;
								drawCursor = 0;
								handleKey(-50);
								return;
							}
						} else if (i == 39) {
							screen = 8;
						} else if (i == 22) {
							screen = 9;
						} else if (i == 34) {
							host.quit();
						} else if (i == 35) {
							screen = 0;
						} else if (i == 17) {
							host.setState(66);
						} else if (i == 16) {
							host.setState(65);
						} else {
							if (i >= 25 && i < 25 + UiCore.langCount) {
								UiCore.loadLanguage(i - 25);
								UiCore.saveSettings(false);
								// Replays back so the menu leaves the language screen once the
								// language is loaded.
								handleKey(-51);
								return;
							}
							if (i == 40) {
								UiCore.saveSettings(false);
								UiCore.playingSelectedLevel = false;
								UiCore.tutorialDone = true;
								UiCore.loadSettings();
								host.setState(128);
							} else if (screen == 6) {
								UiCore.playingSelectedLevel = true;
								host.setState(128);
							} else if (i == 19) {
								screen = 6;
							}
						}
					} else {
						UiCore.musicEnabled = !UiCore.musicEnabled;
						UiCore.saveSettings(false);
					}
				} else {
					UiCore.soundEnabled = !UiCore.soundEnabled;
					UiCore.saveSettings(false);
					if (UiCore.soundEnabled)
					{
						UiCore.loadTrack(1, 0, 0);
						UiCore.playTrack(1, true);
					}
					else
					{
						UiCore.stopTrack(1);
					}
				}
			} else {
				screen = 5;
			}
			// Records the way back only on a real screen change, so toggles keep their cursor and
			// back target.
			if (j != screen) {
				cursor = 0;
				prevScreens[screen] = j;
				savedCursors[screen] = k;
			}
			moveDir = -1;
		} else if (key == -51) { // BACK
			// cursor is read while screen still names the screen being left, since both arrays are
			// indexed by it.
			cursor = savedCursors[screen];
			screen = prevScreens[screen];
			moveDir = -1;
		}
		if (shownScreen == 4 || shownScreen == 1 && screen == 4) {
			// Starting the slide-out at hiddenY lets paint swap screens on the next frame instead
			// of animating.
			posY = hiddenY;
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
		g.drawImage(background, 0, 0, 0);
		if (active) {
			if (moveDir != 0) {
				// Each frame moves by (distance from homeY × frameDelta) / 64 + 1, so the slide
				// eases near homeY but never stalls; e.g. distance 80 with frameDelta 16 gives 21.
				posY += (moveDir > 0 ? -((posY - homeY) * host.frameDelta >> 6) - 1: ((posY - homeY) * host.frameDelta >> 6) + 1);
				if (moveDir > 0 && posY < homeY) {
					posY = homeY;
					moveDir = 0;
				}
				// Once off-screen, init rebuilds items and turns the motion upward, and the new
				// screen becomes visible.
				if (moveDir < 0 && posY > hiddenY) {
					moveDir = 1;
					init();
					shownScreen = screen;
					drawCursor = cursor;
				}
			}
			if (scrollDir > 0) {
				// Right scroll moves the text left until it passes -centerX, then swaps in the new
				// item at 3 × centerX and eases back to the centre.
				if (scrollX <= UiCore.centerX) {
					int i = ((UiCore.centerX - scrollX) * host.frameDelta >> 7) + 1;
					// The step is at least 1 so the scroll always finishes.
					if (i <= 0) {
						i = 1;
					}
					scrollX -= i;
					if (scrollX < -UiCore.centerX) {
						drawCursor = cursor;
						scrollX = UiCore.centerX * 3;
					}
				} else {
					int j = ((scrollX - UiCore.centerX) * host.frameDelta >> 7) + 1;
					if (j <= 0) {
						j = 1;
					}
					scrollX -= j;
					if (scrollX <= UiCore.centerX) {
						scrollX = UiCore.centerX;
						scrollDir = 0;
					}
				}
			} else if (scrollDir < 0) {
				// Left scroll mirrors this, leaving past screenWidth and re-entering from
				// -centerX.
				if (scrollX >= UiCore.centerX) {
					int k = ((UiCore.centerX - (UiCore.screenWidth - scrollX)) * host.frameDelta >> 7) + 1;
					if (k <= 0) {
						k = 1;
					}
					scrollX += k;
					if (scrollX > UiCore.screenWidth) {
						drawCursor = cursor;
						scrollX = -UiCore.centerX;
					}
				} else {
					int l = ((UiCore.centerX - scrollX) * host.frameDelta >> 7) + 1;
					if (l <= 0) {
						l = 1;
					}
					scrollX += l;
					if (scrollX >= UiCore.centerX) {
						scrollX = UiCore.centerX;
						scrollDir = 0;
					}
				}
			}
		}
		host.drawBands(g);
		if (active) {
			UiCore.drawText(g, UiCore.getString(titles[shownScreen]), UiCore.centerX, UiCore.screenHeight - host.bottomBandHeight, 9);
			if (shownScreen != 4) {
				UiCore.drawText(g, UiCore.getString(items[shownScreen][drawCursor]), scrollX, posY, 9);
				// Arrows appear only when idle and the screen has more than one item, placed one
				// average character outside half the text width.
				if (scrollDir == 0 && moveDir == 0 && items[screen].length > 1) {
					int m = (UiCore.font.stringWidth(UiCore.getString(items[shownScreen][drawCursor])) >> 1) + UiCore.charAvgWidth;
					UiCore.drawText(g, "< ", scrollX - m + UiCore.charAvgWidth, posY, 10);
					UiCore.drawText(g, " >", scrollX + m - UiCore.charAvgWidth, posY, 8);
				}
			}
		}
		// Screen 4 passes 2 as the right soft key in place of rightSoftKey.
		host.markSceneDirty(g, host.leftSoftKey, shownScreen == 4 ? 2 : host.rightSoftKey);
	}
}
