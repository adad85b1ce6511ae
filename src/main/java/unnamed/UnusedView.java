/*
 * Lets the player buy silver (银两), with extra rewards chosen by the cumulative purchase count.
 * open reads the "buymoney:" tiers from /data/gift.txt, builds the first page and sets state 1.
 * render then draws it, and handleKey browses tiers and pages. On the last page, the confirm key
 * opens a purchase dialog with this object as callback. onDialogResult calls completePurchase on
 * result 0, which credits the silver, applies the matching tier's rewards and saves.
 * ShopScreen.extraCounter holds the purchase count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//购买银两界面，按累计购买次数发放奖励
public final class UnusedView implements Callback
{
	
	byte state;
	
	private byte rewardCount = 10;
	private int rewards[][][];
	private byte rewardIndex;
	
	private String rewardLabel;//奖励文字描述
	
	private RichText richText;
	private short textX;
	private short textY;
	private short textWidth;
	private short textHeight;
	
	private byte margin = 10;
	
	private int rewardAmount = 8000;//每次可获得银两 
	
	private byte itemId;
	
	public UnusedView()
	{
		textX = 20;
		
		// Narrow screens (width 176 or less) use a 10-pixel side margin instead of 20.
		if(GameView.instance.width <= 176)
			textX = 10;
		
		// The text area starts below the title row. With margin 10 and font height 16, textY is
		// 36.
		textY = (short) (margin + ResourceUtils.fontHeight + margin);
		textWidth = (short) (GameView.instance.width - (textX << 1));
		
		textHeight = (short) (GameView.instance.height - textY - GameMenuPanel.bottomMargin - 14);
		
		itemId = ShopScreen.itemTable[8][0];
	}
	
	public final void open()
	{
		
		if(GameConfig.noCache)
			ResourceCache.clear();
		
		String giftStr;
		String lines[][];
		// Each row's second tab-separated column holds reward entries separated by "|", each a
		// comma-separated list of ints. When the table is missing, nothing is built and state
		// stays unchanged.
		if((lines = ResourceUtils.getStringTableWithSeparator(giftStr = ResourceUtils.readTextResource("/data/gift.txt"), "buymoney:", "end", null, "\t")) != null)
		{
			
			rewardCount = (byte)lines.length;
			
			rewards = new int[rewardCount][][];
			
			for(int i=0;i<lines.length;i++)
			{
				rewards[i] = ResourceUtils.splitToIntTable(lines[i][1], "|", ",");
			}
			
			showPage(true);
			
			state = 1;
			
			GameView.instance.gameScreen.pendingAction = true;
		}
		
		if(GameConfig.noCache)
			ResourceCache.clear();
	}
	
	public final void render(Graphics graphics)
	{
		GameMenuPanel.drawBackground(graphics, null, 1);
		
		if(state == 1)
		{
			// The top bar is skipped while a dialog is up.
			if(!GameView.instance.dialogShowing)
				Drawing.drawTopBar(graphics, 0);
			
			ResourceUtils.drawOutlinedString(graphics, "购买银两", GameView.instance.width/2, margin, 0xfeff00, 0x252525, Graphics.HCENTER | Graphics.TOP);
			
			richText.paintPage(graphics);
			
			StringBuffer message = new StringBuffer();
			message.append(new StringBuffer().append("<0xb9c6d6>已购买银两 ").append(ShopScreen.extraCounter).append(" 次，拥有银两：").append(GameData.money).append("</>").toString());
			String dialogMessage = message.toString();
			
			// During a tutorial, the tutorial hint replaces the count and money line.
			if(GameView.instance.gameScreen.script.teaching)
				dialogMessage = GameView.instance.gameScreen.script.teachHint;
			
			GameMenuPanel.drawHint(graphics, dialogMessage, 0, 0, 0, 0, false);
		}
	}
	
	protected final void handleKey(int keyCode)
	{
		if(state == 1)
		{
			if(keyCode == KeyMap.softRightCode)
			{
				// Closing clears the message box, detaches this view from the game screen and
				// clears the pending-action flag.
				GameMenuPanel.messageBox = null;
				
				GameView.instance.gameScreen.unusedView = null;
				
				GameView.instance.gameScreen.pendingAction = false;
				
				if(GameConfig.noCache)
					ResourceCache.clear();
				return;
			}
			else if(keyCode == 8 || keyCode == KeyMap.softLeftCode)
			{
				if(richText != null)
				{
					// The confirm keys page forward first, so the purchase dialog appears only on
					// the last page.
					if(!richText.isLastPage())
						richText.navigatePage(6);
					else
					{
						ShopScreen.openPurchaseDialog(itemId, new StringBuffer().append("购买银两 ").append(rewardAmount).append("，并获得丰富奖励").toString(), 1, this, 2);
					}
				}
			}
			else if(keyCode == 2)
			{
				// Tiers wrap around: with 10 tiers, going back from tier 0 lands on tier 9.
				if(rewardIndex > 0)
					rewardIndex--;
				else
					rewardIndex = (byte) (rewardCount - 1);
				showPage(true);
			}
			else if(keyCode == 5)
			{
				if(rewardIndex < rewardCount - 1)
					rewardIndex++;
				else
					rewardIndex = 0;
				showPage(true);
			}
			else if(richText != null)
			{
				richText.navigatePage(keyCode);
			}
			// Every state-1 key except soft-right ends here and clears any message box.
			GameMenuPanel.messageBox = null;
		}
		else if(state == 3)
		{
			GameMenuPanel.messageBox = null;
		}
	}
	
	public final void completePurchase()
	{
		int gain = rewardAmount;
		// The silver is credited before the tier lookup. extraCounter is incremented first, so
		// purchase n uses tier n-1.
		GameData.money += gain;
		
		richText = new RichText();
		richText.setOrigin(textX, textY);
		richText.setSize(textWidth, textHeight);
		ShopScreen.extraCounter++;
		
		richText.addText(new StringBuffer().append("已获得银两 ").append(gain).toString(), null, 0xb9c6d6);
		
		byte rewardSelect = (byte) (ShopScreen.extraCounter-1);
		// Counts beyond the last tier are held at that tier. With 10 tiers, the 12th purchase uses
		// tier index 9.
		if(ShopScreen.extraCounter > rewardCount)
		{
			rewardSelect = (byte)(rewardCount-1);
		}
		
		if(rewards != null)
		{
			String descriptions[] = null;
			// Rewards are applied only when the tier yields descriptions.
			if((descriptions = GiftRewardPanel.describeRewards(rewards[rewardSelect])) != null)
			{
				GiftRewardPanel.applyRewards(rewards[rewardSelect]);
				
				richText.addText(new StringBuffer().append("另外已获得“累计购买 ").append(ShopScreen.extraCounter).append(" 次”的奖励如下：").toString(), null, 0xb9f056);
				
				richText.addTexts(descriptions, null, 0xb9f056);
			}
		}
		
		ShopScreen.saveProgress();
		
		// A save to record 0 and the success dialog are skipped only in sub-state 3 with a trade
		// screen in mode 2.
		if(GameView.instance.gameScreen.subState != 3 || GameView.instance.gameScreen.tradeScreen == null || GameView.instance.gameScreen.tradeScreen.mode != 2)
		{
			GameData.writeRecord(0);
			
			GameView.instance.showDialog("购买成功，已保存到第1个记录，谢谢支持！", (byte) 0, 0);
		}
		
		//提示
		richText.addText("是否继续购买？", null, 0x54d6be);
		
		// Passing false appends the tier page after the purchase result, in the rich text built
		// above.
		showPage(false);
		
		state = 1;
	}
	
	  
	private void showPage(boolean needNewRichText)
	{
		if(needNewRichText)
		{
			richText = new RichText();
			richText.setOrigin(textX, textY);
			richText.setSize(textWidth, textHeight);
		}
		
		// The label is 1-based: tier index 0 reads as one purchase.
		rewardLabel = new StringBuffer().append("累计购买 ").append(rewardIndex + 1).append(" 次").toString();
		
		richText.addText(new StringBuffer().append("每次可获得银两 ").append(rewardAmount).toString(), null, 0xb9c6d6);
		
		// The icon is loaded on first use and then shared through MainMenu.
		if(MainMenu.speakerIcon == null)
			MainMenu.speakerIcon = ResourceCache.loadImage("/sys/pj17.png", 0);
		
		richText.addImage(MainMenu.speakerIcon, MainMenu.speakerIcon.getWidth() / 2, MainMenu.speakerIcon.getHeight(), 0);
		richText.addBlank(8);
		richText.addText(rewardLabel, null, 0xb9f056);
		richText.addBlank(8);
		richText.addImage(MainMenu.speakerIcon, MainMenu.speakerIcon.getWidth() / 2, MainMenu.speakerIcon.getHeight(), 1);
		
		// Pending content is finished before the reward lines are added. Pages are computed only
		// after everything is in.
		richText.finishPending();
		
		String rewardDescriptions[];
		if(rewards != null)
		{
			if((rewardDescriptions = GiftRewardPanel.describeRewards(rewards[rewardIndex])) != null)
			{
				// The last tier is described as covering that many purchases and more, matching
				// the clamp in completePurchase.
				if(rewardIndex + 1 >= rewardCount)
				{
					richText.addText(new StringBuffer().append("累计购买 ").append(rewardCount).append(" 次以上（包括").append(rewardCount).append("次）将获得以下奖励：").toString(), null, 0xb9f056);
				}
				else
				{
					richText.addText(new StringBuffer().append("累计购买 ").append(rewardIndex + 1).append(" 次将获得以下奖励：").toString(), null, 0xb9f056);
				}
				
				richText.addTexts(rewardDescriptions, null, 0xb9f056);
			}
		}
		
		richText.computePages();
	}
	
	  public final void onDialogResult(int keyCode, String name)
	{
		// Result 0 adds 2 experience before completing. Any other result shows the purchase-failed
		// (购买失败) text. The payment reference is cleared in both cases.
		if(keyCode == 0)
		{
			ShopScreen.experience += 2;
			completePurchase();
		}
		else
		{
			state = 1;
			GameView.instance.showText("购买失败", true);
		}
		GameView.instance.gameScreen.payment = null;
	}
}
