package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Battle scene drawing for the action queue, unit gauges and panels, and the helpers
// that add text and icon entries to the queues.
public final class BattleScene {

	public static int screenWidth = 128, screenHeight = 160;

	public boolean autoBattle;
	// height of one row in the queue box
	public int lineHeight;

	public static boolean debugMode, paused;

	public int phase;

	public ObjectList enemies;
	public static ObjectList actionQueue, animations;

	private Image bgImage, frameImage;

	public int queueY, queueHeight;

	private Image fontImage;
	public Image cursorImage;

	public static long elapsedTime;

	public static int barHeight = 0xBF, whiteColor = 0xFFFFFF;

	// frames left before the pending animation entries are cleared
	public int focusIndex;


	// Draws the pixels two rows at a time, creating them first when none are given.
	public static void drawPixels(int[] srcPixels, Graphics g, int x, int y, int inBuff, int outBuff) {

	  int[] csp = getPixels(srcPixels, barHeight, whiteColor, inBuff, outBuff);

	  // An odd outBuff leaves out its last row. Every band reads from offset 0, so the first two
	  // rows of the array repeat down the whole height.
	  for(int i = 0; i < outBuff / 2; i++) {
	   g.drawRGB(csp, 0, inBuff, x, y + i * 2, inBuff, 2, true);
	  }
	 }
	 
	 private static int[] getPixels(int[] pixels, int r, int g, int b, int a) {
	  int[] newPixels;

	  // A given array is returned as is. With none, new pixels are created on every call.
	  if(pixels != null){
	   return pixels;
	  }  

	  newPixels = createPixels(r, g, b, a);

	  return newPixels;
	 }

	private void drawQueue(Graphics g, int centerX, int centerY) {
		// entries added with drawLater are shown while the timer runs
		ObjectList list = focusIndex > 0 ? animations : actionQueue;
		// focusIndex is set to 12 by addEntry and counts down one per call. Entries queued with
		// drawLater are shown while it is above 1, which is 11 frames. On the frame it reaches 1,
		// animations is emptied before drawing, so that frame draws an empty list.
		if (focusIndex > 1) {
			focusIndex--;
		} else if (focusIndex == 1) {
			animations.removeAllElements();
			focusIndex = 0;
		}
		int height = queueY + queueHeight;
		int width = screenWidth;

		setClipArea(g, centerX - width / 2, centerY - height / 2, width, height, 16753461, 12539458, null);
		g.setClip(centerX - width / 2, centerY - height / 2, width, height);
		g.setColor(0);

		if (phase == 3) {
			// one entry per row, centred vertically
			int totalH = list.size * lineHeight;
			// Example: lineHeight 12 and three entries give totalH 36, so pointY = centerY + 12 -
			// 4 - 18 = centerY - 10.
			int pointY = centerY + lineHeight - 4 - totalH / 2;
			for (int index = 0; index < list.size; index++) {
				QueueEntry queueItem = (QueueEntry) list.elementAt(index);
				int playerImageCenter = screenWidth / 2 - queueItem.imgHeight / 2;
				// This condition does not depend on the row index, so either every row is drawn or
				// none is.
				if (queueHeight < 60 + lineHeight * list.size - queueY)
					return;
				switch (queueItem.npcType) {
				case 0:
					// The clip stays at full screen for all later entries in this pass.
					g.setClip(0, 0, screenWidth, screenHeight);
					Game.drawLabel(queueItem.name, playerImageCenter, pointY + index * lineHeight, 68, 9518848, queueItem.playerHp);
					break;
				case 1:
					Tools.drawImageRegion(g, queueItem.image, playerImageCenter, pointY + index * lineHeight - queueItem.imgHeight / 2, queueItem.imgX, queueItem.imgY, queueItem.imgWidth, queueItem.imgHeight);
					break;
				case 2:
					drawAlignedText(g, queueItem.imgX, screenWidth / 2 - Game.uiFont.stringWidth(String.valueOf(queueItem.imgX)) / 2, pointY + index * lineHeight - lineHeight / 2 - 1, 0, 0);
					break;
				case 3: {
					// outlined text: dark copies around, white on top
					int saved = Game.fontRenderer.color;
					Game.fontRenderer.color = 9518848;
					Game.fontRenderer.draw(g, 1, -1, pointY - lineHeight / 2, 4);
					Game.fontRenderer.draw(g, 1, 1, pointY - lineHeight / 2, 4);
					Game.fontRenderer.draw(g, 1, 0, pointY - 1 - lineHeight / 2, 4);
					Game.fontRenderer.draw(g, 1, 0, pointY + 1 - lineHeight / 2, 4);
					Game.fontRenderer.draw(g, 1, -1, pointY - 1 - lineHeight / 2, 4);
					Game.fontRenderer.draw(g, 1, 1, pointY - 1 - lineHeight / 2, 4);
					Game.fontRenderer.draw(g, 1, 1, pointY + 1 - lineHeight / 2, 4);
					Game.fontRenderer.draw(g, 1, -1, pointY + 1 - lineHeight / 2, 4);
					Game.fontRenderer.color = 16777215;
					Game.fontRenderer.draw(g, 1, 0, pointY - lineHeight / 2, 4);
					Game.fontRenderer.color = saved;
					break;
				}
				default:
					break;
				}
			}
			return;
		}

		// all entries in one line, centred horizontally
		int totalW = 0;
		for (int index = 0; index < list.size; index++) {
			totalW += ((Actor) list.elementAt(index)).messageLength + 4;
		}
		// Each entry advances by its messageLength plus 4. Example: widths 30 and 20 give totalW
		// 58, so startX = (128 - 58) / 2 = 35.
		int startX = (screenWidth - totalW) / 2;
		int meanH = (queueY + queueHeight) / 2;
		int animIterX = 0;
		for (int index = 0; index < list.size; index++) {
			QueueEntry queueItem = (QueueEntry) list.elementAt(index);
			switch (queueItem.npcType) {
			case 0:
				g.setClip(0, 0, screenWidth, screenHeight);
				// blinking text
				if (elapsedTime % 10L > 5L) {
					g.setColor(queueItem.playerHp);
				} else {
					g.setColor(queueItem.targetPtr);
				}
				g.drawString(queueItem.name, startX + animIterX, meanH - lineHeight / 2, 20);
				break;
			case 1:
				Tools.drawImageRegion(g, queueItem.image, startX + animIterX, meanH - queueItem.imgHeight / 2, queueItem.imgX, queueItem.imgY, queueItem.imgWidth, queueItem.imgHeight);
				break;
			case 2:
				drawAlignedText(g, queueItem.imgX, startX + animIterX, meanH - queueItem.imgY / 2, 0, 0);
				break;
			case 3: {
				int saved = Game.fontRenderer.color;
				Game.fontRenderer.color = 9518848;
				Game.fontRenderer.draw(g, 1, -1, meanH - lineHeight / 2, 4);
				Game.fontRenderer.draw(g, 1, 1, meanH - lineHeight / 2, 4);
				Game.fontRenderer.draw(g, 1, 0, meanH - 1 - lineHeight / 2, 4);
				Game.fontRenderer.draw(g, 1, 0, meanH + 1 - lineHeight / 2, 4);
				Game.fontRenderer.draw(g, 1, -1, meanH - 1 - lineHeight / 2, 4);
				Game.fontRenderer.draw(g, 1, 1, meanH - 1 - lineHeight / 2, 4);
				Game.fontRenderer.draw(g, 1, 1, meanH + 1 - lineHeight / 2, 4);
				Game.fontRenderer.draw(g, 1, -1, meanH + 1 - lineHeight / 2, 4);
				Game.fontRenderer.color = 16777215;
				Game.fontRenderer.draw(g, 1, 0, meanH - lineHeight / 2, 4);
				Game.fontRenderer.color = saved;
				break;
			}
			default:
				break;
			}
			animIterX += queueItem.messageLength + 4;
		}
	}
	 
	/* 
	Queues the icon frame for the given type (1-5), or "???" for any other type.
	*/
	private void drawSkillIcon(int typeIndex) {
		// Type n uses frameTable row currentIndex + n - 1. Column 2 is both the entry's advance
		// width and the region width.
		switch (typeIndex) {
			case 1:
				addEntry(false, null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.currentIndex][2], 
					Game.frameTable[Game.currentIndex][0],
					Game.frameTable[Game.currentIndex][1],
					Game.frameTable[Game.currentIndex][2],
					Game.frameTable[Game.currentIndex][3], 
					0, 
					0);
				break;
			case 2:
				addEntry(false, null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.currentIndex + 1][2], 
					Game.frameTable[Game.currentIndex + 1][0], 
					Game.frameTable[Game.currentIndex + 1][1], 
					Game.frameTable[Game.currentIndex + 1][2], 
					Game.frameTable[Game.currentIndex + 1][3], 
					0, 
					0);
				break;
			case 3:
				addEntry(false, null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.currentIndex + 2][2], 
					Game.frameTable[Game.currentIndex + 2][0], 
					Game.frameTable[Game.currentIndex + 2][1], 
					Game.frameTable[Game.currentIndex + 2][2], 
					Game.frameTable[Game.currentIndex + 2][3], 
					0, 
					0);
				break;
			case 4:
				addEntry(false, 
					null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.currentIndex + 3][2], 
					Game.frameTable[Game.currentIndex + 3][0], 
					Game.frameTable[Game.currentIndex + 3][1], 
					Game.frameTable[Game.currentIndex + 3][2], 
					Game.frameTable[Game.currentIndex + 3][3], 
					0, 
					0);
				break;
			case 5:
				addEntry(false, 
					null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.currentIndex + 4][2], 
					Game.frameTable[Game.currentIndex + 4][0], 
					Game.frameTable[Game.currentIndex + 4][1], 
					Game.frameTable[Game.currentIndex + 4][2], 
					Game.frameTable[Game.currentIndex + 4][3], 
					0, 
					0);
				break;
			default:
				addTextEntry(false, "???", 
					0, 
					0);
		}
	}
	
	// Shows the actor's name followed by its status ailment.
	private void showStatusMessage(Actor npcPtr) {
		// The name and the ailment both go to animations and restart the 12-frame countdown. Types
		// outside 1-5 show only the name.
		addCardText(true, npcPtr);
		switch (npcPtr.behaviorType) {
			case 1:
				addTextEntry(true, "流血了！", 
					16711680, 
					16711680);
				break;
			case 2:
				addTextEntry(true, "中毒了！", 
					6669328, 
					6669328);
				break;
			case 3:
				addTextEntry(true, "冻伤了！", 
					4091120, 
					4091120);
				break;
			case 4:
				addTextEntry(true, "烧伤了！", 
					3736586, 
					3736586);
				break;
			case 5:
				addTextEntry(true, "麻痹了！", 
					14857530, 
					14857530);
				break;
		}
	}
	
	private void drawItemInfo(int imgPtr) {
		if (Game.isBlocked()) return;
		
		drawSelectedCard(Game.actorLookup.findActor(imgPtr));
		// The message is appended after the card's entries, so it is drawn to their right.
		addTextEntry(false, Game.actorLookup.getMessage(imgPtr),
				16777215, 16777215);
		
	}
	
	/* 
	Replaces the action queue with the card's icons and name.
	*/
	private void drawSelectedCard(Actor card) {
		if (Game.isBlocked()) return;
		
		// The queue is drawn left to right, so this order is: slot icon, number, type icon, name.
		actionQueue.removeAllElements();
		drawCardSkill(card);
		drawSkillIcon(card.profile.clothesType);
		addCardText(false, card);
		
	}
	
	
	private void drawCardSkill(Actor npcPtr) {
		if (Game.isBlocked()) return;
		addEntry(false, null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.slotIndex][2], 
					Game.frameTable[Game.slotIndex][0],
					Game.frameTable[Game.slotIndex][1],
					Game.frameTable[Game.slotIndex][2],
					Game.frameTable[Game.slotIndex][3], 
					0, 
					0);
		addNumberEntry(npcPtr.profile.itemType);
	}
	
	private void addCardText(boolean drawLater, Actor card) {
		addTextEntry(drawLater, card.profile.getName(), 
							16777215, 
							16777215);
	}
	
	/* 
	Queues a number entry; the number is kept in imgX.
	*/
	private void addNumberEntry(int value) {
		// Type 2 draws the number held in imgX with a fixed advance of 16. imgY 10 serves as its
		// height in the one-line layout, and the name is not drawn.
		addEntry(false, "赵青", 
						2, 
						cursorImage, 
						16, 
						value, 
						10, 
						0, 0, 0, 0);
	}
	
	private void drawNumberPopup(int score) {
		actionQueue.removeAllElements();
		
		Game.fontRenderer.setText(Game.textImage, 3, (new StringBuffer()).append(score).append("").toString());
		Game.fontRenderer.layoutText(Game.uiFont, 4, screenWidth, screenHeight - 10);
		
		// The text itself comes from fontRenderer. This entry only makes drawQueue draw it and
		// takes 4 pixels of advance, because its width is 0.
		addEntry(false, null, 
				3, 
				null, 
				0, 
				0, 
				0, 
				0, 
				0,
				16777215,
				268435455);
	}
	
	private void addTextEntry(boolean drawLater, String name, int playerHp, int targetPtr) {
		// While blocked, nothing is queued.
		if (Game.isBlocked()) return;
		addEntry(drawLater, name, 
					0, 
					null, 
					Game.uiFont.stringWidth(name), 
					0, 
					0, 
					0, 
					Game.uiFont.stringWidth(name),
					playerHp, targetPtr);
	}
	
	private void addEntry(boolean drawLater, String name, int npcType, Image image, int magicType, int imgX, int imgY, int imgWidth, int imgHeight, int playerHp, int targetPtr) {
		QueueEntry npc = new QueueEntry(null);
		npc.npcType = npcType;
		npc.messageLength = magicType;
		npc.name = name;
		npc.imgX = imgX;
		npc.imgY = imgY;
		npc.imgWidth = imgWidth;
		npc.imgHeight = imgHeight;
		npc.image = image;
		npc.playerHp = playerHp;
		npc.targetPtr = targetPtr;
		if (drawLater) {
			animations.addElement(npc);
			// Each drawLater add restarts the countdown, so a burst of entries stays up 11 frames
			// after the last one.
			focusIndex = 12;
		} else {
			actionQueue.addElement(npc);
		}
	}

	private void drawUnitBar(Graphics g, int x, int y, int width, int height, EnemySprite ePtr, boolean custom) {
		int xOffset = width - 8;
		int yOffset = height - 5;
		int colorBg = 0x95494F, colorFill = 0xFF4E00, colorEdge = 0xFFF600;
		int mp = ePtr.player.itemCount;
		// The factors of 100 cancel. Example: width 32 gives xOffset 24, and mp 5 of baseMp 10
		// fills 12 pixels. A baseMp of 0 throws ArithmeticException.
		int barWidthFill = (mp * xOffset * 100) / (ePtr.player.baseMp * 100);
		
		if (custom) {
			drawBorderedRect(g, x, y, width, height, 0xFFC56B, 0xFFC56B);
		} else {
			drawBorderedRect(g, x, y, width, height, 0xF89F42, 0xF89F42);	  
		}
		
		drawGauge(g, x + 5, y + 4, xOffset, barWidthFill, yOffset, colorBg, colorFill, colorEdge);
		drawAlignedText(g, mp, x + 1, y, 2, 0);

	}

	private void drawUnitHpBar(Graphics g, int x, int y, int width, int height, EnemySprite hpPtr, boolean custom) {
		if (custom) {
			drawBorderedRect(g, x, y, width, height, 0xFFC56B, 0xFFC56B);
		} else {
			drawBorderedRect(g, x, y, width, height, 0xF89F42, 0xF89F42);	  
		}
		int curHp = hpPtr.player.baseHp;
		int xOffset = width - 8;
		int yOffset = height - 5;
		// Same scaling as the MP bar, with baseHp as the current value and maxHp as the full
		// value. A maxHp of 0 throws ArithmeticException.
		int barWidthFill = (curHp * xOffset * 100) / (hpPtr.player.maxHp * 100);
		int colorBg = 0x95494F, colorFill = 0x007E64, colorEdge = 0x9DFF06;
		
		drawGauge(g, x + 5, y + 4, xOffset, barWidthFill, yOffset, colorBg, colorFill, colorEdge);
		drawAlignedText(g, curHp, x + 1, y, 2, 0);

	}

	private void drawUnitPanel(Graphics g, int x, int y, int width, int height, EnemySprite att, boolean custom) {
		int highlightMode = 0;
		
		if (custom) {
			highlightMode = 0xFFF5A6;
		} else {
			highlightMode = 0xFFCD6E;	  
		}
		
		int tempX, tempY;
		tempY = y + 3;
		tempX = x + 5;
		// With no unit, or during auto battle, nothing at all is drawn.
		if (att == null || autoBattle == true) {
			return;
		}
		if (custom) {
			// highlighted background strip down to the bottom of the screen
			g.setClip(tempX - 1, tempY, 36, screenHeight - tempY - 8 - 6);
			setClipArea(g, tempX - 1, tempY, 36, screenHeight - tempY - 8 - 6, 53226, 12058095, att);
		}
		tempX = x + width - 5;
		// The bars sit 5 pixels inside the right edge. Example: x 0 and width 64 give tempX 27.
		tempX = tempX - 32;
		tempY += 4;
		
		drawUnitHpBar(g, tempX, tempY, 32, 12, att, custom);
		// The MP bar sits 16 below the HP bar: 12 of bar plus a gap of 4.
		drawUnitBar(g, tempX, tempY + (4 + 12), 32, 12, att, custom);
	
	}

	private void drawSlot(Graphics g, int xPos, int yPos, int width, int height, int iPtr) {
		if (autoBattle) return;
		
		// Indexes past the last enemy pass null, which draws nothing.
		if (iPtr >= enemies.size) {
			drawUnitPanel(g, xPos, yPos, width * 1 / 4, height, null, false);
		} else {
			EnemySprite ePtr = (EnemySprite) enemies.elementAt(iPtr);

			// The slot whose index equals enemies.modCount is drawn at half width with the
			// highlight. Others use a quarter: 64 versus 32 for a width of 128.
			if (iPtr == enemies.modCount)
				drawUnitPanel(g, xPos, yPos, width * 1 / 2, height, ePtr, true);
			else
				drawUnitPanel(g, xPos, yPos, width * 1 / 4, height, ePtr, false);
		}
	}
}
