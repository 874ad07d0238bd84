/*
 * Holds and drives one four-player game that joins a property board with a tile-matching hand
 * game. The board is grid, where each int packs up to five layers that getCell and setGridCell
 * reach through masks and the shifts in layoutParams; hands, melds and discards live in each
 * Walker and are fed from the shuffled 136-tile wall in tileOrder. A move starts in startTurn,
 * whose runTurn call rolls the die. applyTile resolves the cell a player stands on through
 * getTileInfo, either with handleAction menus or with automatic choices. A later runTurn passes
 * play on, checks who can use selectedTile and hands over to switchPlayer. processTurn steps
 * scripts and sprites each frame through a phase kept in flagBits, paint draws the board, the
 * sprites and the HUD, and saveToStore and loadGame write and read the same field order in one
 * RecordStore record.
 */
package elsaVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Game state for one board: four players, a 136-tile wall, a grid of cells packed into int bit
 * fields, and the save record. Tile values run 0..33. Below 27, a value is a suit (value % 3) and
 * a rank (value / 3); 27..33 are handled separately as suit 3 by decodeTile.
 */
public final class GameBoard {
	
	/**
	 * Round within the month, 1..30; nextRound raises it and updateDateText wraps 31 back to 1 and
	 * advances month.
	 */
	public byte day;
	
	/**
	 * Slot of messageShown and messages that setMessages fills from its first id; it is only ever
	 * 0, the box drawOverlay puts at the left edge.
	 */
	private byte msgSlotA;
	
	/**
	 * The shuffled wall: 136 tile values 0..33, each present four times after newDeal. dealTile
	 * reads it at the two ends kept in deckRange, and it is saved and loaded whole.
	 */
	public byte[] tileOrder;
	
	/**
	 * Month 1..12, advanced by updateDateText when day passes 30.
	 */
	public byte month;
	
	/**
	 * Scale factor for every price, rent, event amount and win bonus, 1..99. updateMultiplier
	 * recomputes it from the richest ready player, and it is saved with the game.
	 */
	private int multiplier;
	
	/**
	 * Slot setMessages fills from its second id; it is only ever 1, the box drawOverlay puts at
	 * the right edge.
	 */
	private byte msgSlotB;
	
	/**
	 * Two bytes that runTurn clears to 0 when it passes the turn and sets to {2, 0} when the next
	 * player can win with, or claim, selectedTile.
	 */
	public byte[] actionState;
	
	/**
	 * Set by item 9. While it is set, startTurn keeps the previous diceRoll and runTurn replays
	 * the roll it is given instead of drawing a new face.
	 */
	public boolean reloadPending;
	
	/**
	 * Which of the two message boxes drawOverlay shows.
	 */
	public boolean[] messageShown;
	
	/**
	 * Flips at the end of every runTurn call that passes its first check: false means the next
	 * call rolls, true means it hands play to the next ready player.
	 */
	public boolean turnSkipped;
	
	/**
	 * Set by switchPlayer when hints holds at least one group of hand positions that can take
	 * selectedTile.
	 */
	public boolean hintsActive;
	
	/**
	 * One flag per hand position, marking the tiles of the hint under canvas.cursor; 14 entries.
	 */
	public boolean[] highlighted;
	
	/**
	 * True from a roll in runTurn until the turn is passed; paintHud stops re-drawing the die face
	 * at random while it is set.
	 */
	public boolean diceRolling;
	
	public boolean boardDirty;
	
	/**
	 * While true, paint draws nothing; loadGame sets it, and newGame and processTurn clear it.
	 */
	private boolean loading;
	
	/**
	 * Six flags that dealTile inverts on every draw. switchPlayer resets them, all false on a new
	 * deal and all true otherwise, and then flips the last one.
	 */
	public boolean[] blinkFlags;
	
	public boolean claimOpen;
	
	/**
	 * True when no game is running: at start, after player 0 goes bankrupt, or when player 0 is
	 * the last one left. processTurn then clears the canvas state instead of stepping; newGame and
	 * a successful loadGame clear it.
	 */
	private boolean fresh;
	
	public boolean menuOpen;
	
	/**
	 * One flag per shop slot, true once that slot has been bought. applyTile clears them all when
	 * a player lands on a shop cell.
	 */
	public boolean[] itemUsed;
	
	/**
	 * First value of the save record; it is written and read back unchanged.
	 */
	private boolean saveFlag = true;
	
	public boolean handsRevealed;
	
	public int level;
	
	/**
	 * Groups built by switchPlayer, one row of up to four hand positions per group, with unused
	 * entries set to -1.
	 */
	public byte[][] hints;
	
	/**
	 * Item number chosen in the inventory for an item that needs a target; the second menu level
	 * passes it to useItem.
	 */
	private byte itemIndex;
	
	/**
	 * Item number offered by each shop slot, drawn at random in applyTile from 0..items.length -
	 * 1.
	 */
	public byte[] itemKinds;
	
	/**
	 * Width and height used to build directions; divided by 8, 44 and 21 give steps of 5 and 2.
	 */
	private byte[] tileSpan;
	
	/**
	 * Steps left in the current walk. runTurn sets it to faceIndex + 1 (1..6) and does nothing
	 * while it is above 0.
	 */
	public byte pauseTicks;
	
	public byte currentPlayer;
	
	protected short[] cellPos;
	
	protected MahjongCanvas canvas;
	
	/**
	 * Walkers on screen this frame, in ascending depth order; processTurn empties it and refills
	 * it from activeSprites through addSprite.
	 */
	protected Vector sprites;
	
	public byte phase;
	
	/**
	 * Skip lengths imposed with rent: index 0 for cell kind 5 and index 1 for kind 6. A player's
	 * status counter is set to the value plus 1, so 2 and 8.
	 */
	public byte[] itemRange;
	
	/**
	 * Roll code 49..54 from startTurn; runTurn subtracts 49 to get a die face when a reroll is
	 * pending.
	 */
	public int diceRoll;
	
	/**
	 * Player whose discard selectedTile is; claimMeld removes the claimed tile from this player's
	 * discard row.
	 */
	public byte lastPlayer;
	
	/**
	 * Front and back index of the undealt part of tileOrder; dealTile takes from the front when
	 * fromBottom is set and from the back otherwise.
	 */
	public short[] deckRange;
	
	/**
	 * Layout numbers from the level: [0] layout type (5 adds half a tile width in tilePixelPos),
	 * [1]..[5] the bit shifts of grid layers 0..4, [6] and [7] the pixel step per column, [8] and
	 * [9] the step per row, [10] and [11] tile width and height.
	 */
	protected byte[] layoutParams;
	
	/**
	 * Sprite ids for grid layer 0: a layer value v draws tileSprites[v * 2 - 2].
	 */
	protected short[] tileSprites;
	
	/**
	 * Four pixel steps, one per heading, built from tileSpan / 8: {-5, 2}, {5, -2}, {-5, -2} and
	 * {5, 2}.
	 */
	public byte[][] directions;
	
	public byte animFrame;
	
	public boolean newTurn;
	
	/**
	 * 18-slot buffer that sortPlayerTiles fills with a player's whole hand (hand tiles, meld tiles
	 * and selectedTile) in rank order.
	 */
	public byte[] scratch;
	
	/**
	 * Size of the wall. boardSize / 4 = 34 is the number of distinct tile values and the bound
	 * used by every valid-tile check below.
	 */
	public short boardSize;
	
	/**
	 * Tile on offer, the last discard. takeFromDeck sets it, and newDeal, newGame and awardBonus
	 * clear it to -1.
	 */
	public byte selectedTile;
	
	public byte dealer;
	
	/**
	 * Whole-screen rectangle, used to clip HUD sprites and to find the screen centre in scrollTo.
	 */
	protected short[] viewport;
	
	/**
	 * [0] counts calls to processTurn. [1] holds four byte fields and [2] two 16-bit fields, both
	 * reached through flagBit: byte 0 is the phase processTurn runs, byte 1 the flag runScripts
	 * matches and byte 2 the current level.
	 */
	protected int[] flagBits;
	
	/**
	 * 32 words of single-bit script flags, 1024 in all; script opcode 10 sets them and they are
	 * saved with the game.
	 */
	private int[] flagWords;
	
	/**
	 * Script tables of the loaded level. Entry 0 is the level's main table, and each level's
	 * stored board gets one byte per table plus one.
	 */
	protected int[][] actionTable;
	
	/**
	 * The board, indexed grid[y][x]. Layer 0 holds lot owners (player + 1, or 11 for none) and
	 * cell types, layer 1 building kinds, layer 2 a sprite set for level objects, and layer 3 the
	 * value placeTile writes.
	 */
	protected int[][] grid;
	
	/**
	 * Bit mask per layer, applied after shifting right by layoutParams[layer + 1]; with a 0 mask,
	 * getCell returns 0 and setGridCell refuses the write.
	 */
	protected int[] masks;
	
	/**
	 * One byte array per level, null until startGame first loads that level. tileAt and script
	 * opcodes 3 and 8 read and write its entries, and it is saved so visited levels keep their
	 * state.
	 */
	private byte[][] storedBoards;
	
	/**
	 * Sprite set indices. Row 0 serves layer 1 images and the HUD: 9 is the marks drawn for layer
	 * 3, 10 the die, 11 the digits, 12 the bar strip and 13 the sprite left of the cash. Row 1
	 * serves layer 2 objects and, by player number, the players.
	 */
	protected byte[][] tileMasks;
	
	/**
	 * Screen area for the board: full width, leaving 5/4 of a font height at top and bottom. paint
	 * culls to it and addSprite keeps only walkers inside it.
	 */
	protected short[] boardRect;
	
	/**
	 * Scratch shorts: [0] and [1] the pixel result of tilePixelPos, [2]..[5] the visible column
	 * and row range, [6] and [7] the scroll offset set by scrollTo, and [10] a column count read
	 * by tilePixelPos.
	 */
	protected short[] scratchRect;
	
	/**
	 * Label of the item waiting for a target, used as the title of the target menu.
	 */
	private String pendingName;
	
	/**
	 * Every placed walker, players and level objects alike; the source of sprites and of
	 * notifyActors.
	 */
	protected Vector activeSprites;
	
	/**
	 * Base prices: [0] a lot, [1] and [2] the two levels of the first building line, [3] and [4]
	 * those of the second. Building on one's own lot, and upgrading, cost half of the price
	 * concerned.
	 */
	public short[] prices;
	
	public byte faceIndex;
	
	/**
	 * Base rents: [0] a lot, [1] and [2] the first building line. [3] and [4] are both the income
	 * nextRound pays per building of the second line and, doubled, that line's rent.
	 */
	public short[] rents;
	
	public Random random;
	
	/**
	 * The four players; each Walker carries position, heading, status, purses, hand, melds,
	 * discards and item counts.
	 */
	public Walker[] players;
	
	/**
	 * Number of players still in the game, recounted by updateAliveCount.
	 */
	public byte aliveCount;
	
	/**
	 * Player whose hand is shown in hand view.
	 */
	public byte playerIndex;
	
	/**
	 * Texts of the two message boxes.
	 */
	public String[] messages;
	
	private String roundText;
	
	protected String[][] strings;
	
	private String monthText;
	
	/**
	 * Name of the RecordStore that holds the save.
	 */
	private String recordName = "game";
	
	/**
	 * Description of the cell being resolved, from getTileInfo: [0] kind, [1] and [2] the cell,
	 * [3] owner or -1, [4] building level. runTurn clears it when passing the turn.
	 */
	public byte[] pendingAction;
	
	/**
	 * Item names, texts and prices, loaded by canvas.loadFrames when needed and dropped again
	 * after each use.
	 */
	public Vector itemList;
	
	/**
	 * Builds an empty game for levelCount levels on a canvas whose font and screen size are
	 * already set. grid and layoutParams stay null until a level is loaded, so paint draws nothing
	 * before that.
	 */
	public GameBoard(MahjongCanvas canvas, int levelCount) {
		
		fresh = true;
		flagWords = new int[32];
		flagBits = new int[3];
		random = new Random();
		loading = false;
		scratch = new byte[18];
		itemRange = new byte[] { 1, 7 };
		players = null;
		boardSize = 136;
		tileOrder = new byte[boardSize];
		// The whole wall, 0..135, is undealt.
		deckRange = new short[] { 0, (short) (boardSize - 1) };
		tileSpan = new byte[] { 44, 21 };
		
		directions = new byte[][] {
			{ (byte) (-tileSpan[0] / 8), (byte) (tileSpan[1] / 8) },
			{ (byte) (tileSpan[0] / 8), (byte) (-tileSpan[1] / 8) },
			{ (byte) (-tileSpan[0] / 8), (byte) (-tileSpan[1] / 8) },
			{ (byte) (tileSpan[0] / 8), (byte) (tileSpan[1] / 8) }
		};
		
		turnSkipped = false;
		itemList = null;
		prices = new short[] { 500, 4000, 8000, 1000, 2000 };
		rents = new short[] { 50, 1000, 2000, 20, 50 };
		itemUsed = new boolean[5];
		itemKinds = new byte[itemUsed.length];
		pendingAction = new byte[5];
		messageShown = new boolean[2];
		messages = new String[] { "", "" };
		msgSlotA = 0;
		msgSlotB = 1;
		reloadPending = false;
		blinkFlags = new boolean[6];
		hints = null;
		highlighted = new boolean[14];
		level = 1;
		actionState = new byte[] { 0, 0 };
		multiplier = 1;
		
		this.canvas = canvas;
		
		scratchRect = new short[12];
		
		tileMasks = new byte[2][];
		
		// screen space available for the board:
		
		boardRect = new short[4];

		boardRect[0] = 0;
		// With a 16-pixel font the bars take 20 pixels each, so the board spans y 20 to
		// screenHeight - 20.
		boardRect[1] = (short) (this.canvas.font.getHeight() * 5 / 4);
		boardRect[2] = MahjongCanvas.screenWidth;
		boardRect[3] = (short) (MahjongCanvas.screenHeight - this.canvas.font.getHeight() * 5 / 4);
		
		storedBoards = new byte[levelCount][];
		
		activeSprites = new Vector();
		
		sprites = new Vector();
		
		viewport = new short[4];
		
		viewport[0] = 0;
		viewport[1] = 0;
		viewport[2] = MahjongCanvas.screenWidth;
		viewport[3] = MahjongCanvas.screenHeight;
		
		// Number of whole cells across the screen, for the canvas.
		this.canvas.cols = (byte) (MahjongCanvas.screenWidth / this.canvas.cellSize);
		
		players = new Walker[4];
		
		for (byte i = 0; i < players.length; i++) {
			
			// Each walker gets its player number as its index.
			players[i] = new Walker(this, 0, 0, i);
			
		}
		
		aliveCount = (byte) players.length;
		
		// Seeded from the clock, so deals and rolls differ between runs.
		random.setSeed(System.currentTimeMillis());
		
	}
	
	/**
	 * Returns true when the hand plus selectedTile splits into one pair and four sets (pungs,
	 * kongs or chows, claimed melds included), or into seven pairs. Each scoreMelds order is tried
	 * because one greedy pass can miss a split: with suit-0 tiles 0, 0, 0, 3, 6, taking chows
	 * first gives 0-3-6 plus pair 0-0, while taking sets first takes 0-0-0 and strands 3 and 6.
	 * tiles[1] and tileCounts[2] keep the counts of the last order tried.
	 */
	public final boolean hasWin(byte player) {
		
		scoreMeldsA(player);
		
		// In each sum, [0] counts pairs, [1] pungs and kongs and [2] chows, adding claimed melds
		// in tiles[0] to those found in the hand in tiles[1]. The clauses accept one pair with 4
		// sets in any mix of [1] and [2], or 7 pairs with no sets.
		if (
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 0 && players[player].tiles[0][2] + players[player].tiles[1][2] == 4) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 1 && players[player].tiles[0][2] + players[player].tiles[1][2] == 3) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 2 && players[player].tiles[0][2] + players[player].tiles[1][2] == 2) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 3 && players[player].tiles[0][2] + players[player].tiles[1][2] == 1) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 4 && players[player].tiles[0][2] + players[player].tiles[1][2] == 0) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 7 && players[player].tiles[0][1] + players[player].tiles[1][1] == 0 && players[player].tiles[0][2] + players[player].tiles[1][2] == 0)
		) return true;
		
		// Same tests after counting pairs first.
		scoreMeldsB(player);
		
		if (
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 0 && players[player].tiles[0][2] + players[player].tiles[1][2] == 4) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 1 && players[player].tiles[0][2] + players[player].tiles[1][2] == 3) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 2 && players[player].tiles[0][2] + players[player].tiles[1][2] == 2) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 3 && players[player].tiles[0][2] + players[player].tiles[1][2] == 1) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 4 && players[player].tiles[0][2] + players[player].tiles[1][2] == 0) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 7 && players[player].tiles[0][1] + players[player].tiles[1][1] == 0 && players[player].tiles[0][2] + players[player].tiles[1][2] == 0)
		) return true;

		// Same tests after counting kongs and pungs first and chows last.
		scoreMeldsC(player);
		
		if (
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 0 && players[player].tiles[0][2] + players[player].tiles[1][2] == 4) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 1 && players[player].tiles[0][2] + players[player].tiles[1][2] == 3) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 2 && players[player].tiles[0][2] + players[player].tiles[1][2] == 2) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 3 && players[player].tiles[0][2] + players[player].tiles[1][2] == 1) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 4 && players[player].tiles[0][2] + players[player].tiles[1][2] == 0) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 7 && players[player].tiles[0][1] + players[player].tiles[1][1] == 0 && players[player].tiles[0][2] + players[player].tiles[1][2] == 0)
		) return true;

		// Same tests after counting chows between pungs and pairs.
		scoreMeldsD(player);
		
		if (
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 0 && players[player].tiles[0][2] + players[player].tiles[1][2] == 4) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 1 && players[player].tiles[0][2] + players[player].tiles[1][2] == 3) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 2 && players[player].tiles[0][2] + players[player].tiles[1][2] == 2) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 3 && players[player].tiles[0][2] + players[player].tiles[1][2] == 1) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 1 && players[player].tiles[0][1] + players[player].tiles[1][1] == 4 && players[player].tiles[0][2] + players[player].tiles[1][2] == 0) ||
			(players[player].tiles[0][0] + players[player].tiles[1][0] == 7 && players[player].tiles[0][1] + players[player].tiles[1][1] == 0 && players[player].tiles[0][2] + players[player].tiles[1][2] == 0)
		) return true;
		
		return false;
		
	}
	
	/**
	 * Reverses a heading as stepFrom uses headings: 0 and 1 step the first coordinate down and up,
	 * 2 and 3 the second. Any other value gives -1.
	 */
	public final byte opposite(byte direction) {
		
		switch (direction) {
		
			case 0: return 1;
			case 1: return 0;
			case 2: return 3;
			case 3: return 2;
			default: return -1;
			
		}
		
	}
	
	// counts melds in the order: chows, kongs, pungs, pairs
	public final void scoreMeldsA(byte player) {
		
		// Counts the melds found in a copy of the hand with selectedTile added. tiles[1] gets [0]
		// pairs, [1] pungs and kongs, [2] chows; tileCounts[2] gets [0] pairs, [1] chows, [2]
		// pungs, [3] kongs. The hand itself is left unchanged.
		byte i, m, n, p;
		
		// Counts restart at zero on every call, which hasWin relies on when it tries the orders
		// one after another.
		for (i = 0; i < players[player].tiles[1].length; i++) players[player].tiles[1][i] = 0;
		
		for (i = 0; i < players[player].tileCounts[2].length; i++) players[player].tileCounts[2][i] = 0;
	 
		byte[] tiles = new byte[players[player].hand.length];
		
		System.arraycopy(players[player].hand, 0, tiles, 0, tiles.length);
		
		// insertSorted orders by tileRank, suit by suit, so equal values sit side by side and the
		// next rank of the same suit is always the value plus 3. With selectedTile at -1 it only
		// moves the last slot into order.
		byte[] indices = insertSorted(tiles, selectedTile);
		
		byte total = 0;
		
		// Counts the valid tiles. They form the front of the sorted copy because insertSorted
		// places tiles before the first empty (-1) slot.
		for (i = 0; i < indices.length; i++) if (indices[i] >= 0 && indices[i] < boardSize / 4) total++;
		
		if (total > 0) {
		
			byte[] sorted = new byte[total];
		
			for (i = 0; i < total; i++) sorted[i] = indices[i];
			
			// Chow scan: a value v below 21 (rank 0..6) needs v + 3 and then v + 6 later in the
			// list, the next two ranks of its suit; for example 4, 7 and 10. Used tiles become -1,
			// which every later pass skips.
			for (m = 0; m < sorted.length - 2; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < 21) {
					
					n_search:
					
					for (n = (byte) (m + 1); n < sorted.length; n++) {
						
						if (sorted[n] >= 0 && sorted[n] < 24 && sorted[n] - sorted[m] == 3) {
				
							for (p = (byte) (n + 1); p < sorted.length; p++) {
						
								if (sorted[p] >= 0 && sorted[p] < 27 && sorted[p] - sorted[n] == 3) {
									
									sorted[m] = sorted[n] = sorted[p] = -1;
									
									players[player].tiles[1][2]++;
									players[player].tileCounts[2][1]++;
									
									// At most one chow per starting tile; leaving the n loop moves
									// on to the next m.
									break n_search;
									
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			
			// Kongs are four equal neighbours, found only because the copy is sorted. A kong
			// counts in tiles[1][1] like a pung but has its own tileCounts[2][3].
			for (m = 0; m < sorted.length - 3; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1] && sorted[m] == sorted[m + 2] && sorted[m] == sorted[m + 3]) {
					
					for (n = m; n < m + 4; n++) sorted[n] = -1;
										
					players[player].tiles[1][1]++;
					players[player].tileCounts[2][3]++;
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 2; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1] && sorted[m] == sorted[m + 2]) {
					
					for (n = m; n < m + 3; n++) sorted[n] = -1;
										
					players[player].tiles[1][1]++;
					players[player].tileCounts[2][2]++;
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 1; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1]) {
					
					for (n = m; n < m + 2; n++) sorted[n] = -1;
										
					players[player].tiles[1][0]++;
					players[player].tileCounts[2][0]++;
					
				}
				
			}
			
			// With no valid tiles all counts stay at zero.
			return;
		
		}
		
	}
	
	// counts melds in the order: pairs, chows, kongs, pungs
	public final void scoreMeldsB(byte player) {
		
		// Same counting as scoreMeldsA with pairs taken first, so 0, 0, 0, 0 counts as two pairs,
		// which seven-pair hands need, instead of a kong.
		byte i, m, n, p;
		
		for (i = 0; i < players[player].tiles[1].length; i++) players[player].tiles[1][i] = 0;
		
		for (i = 0; i < players[player].tileCounts[2].length; i++) players[player].tileCounts[2][i] = 0;
	 
		byte[] tiles = new byte[players[player].hand.length];
		
		System.arraycopy(players[player].hand, 0, tiles, 0, tiles.length);
		
		byte[] indices = insertSorted(tiles, selectedTile);
		
		byte total = 0;
		
		for (i = 0; i < indices.length; i++) if (indices[i] >= 0 && indices[i] < boardSize / 4) total++;
		
		if (total > 0) {
		
			byte[] sorted = new byte[total];
		
			for (i = 0; i < total; i++) sorted[i] = indices[i];
			
			for (m = 0; m < sorted.length - 1; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1]) {
					
					for (n = m; n < m + 2; n++) sorted[n] = -1;
										
					players[player].tiles[1][0]++;
					players[player].tileCounts[2][0]++;
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 2; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < 21) {
					
					n_search:
					
					for (n = (byte) (m + 1); n < sorted.length; n++) {
						
						if (sorted[n] >= 0 && sorted[n] < 24 && sorted[n] - sorted[m] == 3) {
				
							for (p = (byte) (n + 1); p < sorted.length; p++) {
						
								if (sorted[p] >= 0 && sorted[p] < 27 && sorted[p] - sorted[n] == 3) {
									
									sorted[m] = sorted[n] = sorted[p] = -1;
									
									players[player].tiles[1][2]++;
									players[player].tileCounts[2][1]++;
									
									break n_search;
									
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 3; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1] && sorted[m] == sorted[m + 2] && sorted[m] == sorted[m + 3]) {
					
					for (n = m; n < m + 4; n++) sorted[n] = -1;
										
					players[player].tiles[1][1]++;
					players[player].tileCounts[2][3]++;
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 2; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1] && sorted[m] == sorted[m + 2]) {
					
					for (n = m; n < m + 3; n++) sorted[n] = -1;
										
					players[player].tiles[1][1]++;
					players[player].tileCounts[2][2]++;
					
				}
				
			}
			
			return;
		
		}
		
	}
	
	// counts melds in the order: kongs, pungs, pairs, chows
	public final void scoreMeldsC(byte player) {
		
		// Same counting with kongs and pungs first, then pairs, then chows from what is left.
		byte i, m, n, p;
		
		for (i = 0; i < players[player].tiles[1].length; i++) players[player].tiles[1][i] = 0;
		
		for (i = 0; i < players[player].tileCounts[2].length; i++) players[player].tileCounts[2][i] = 0;
	 
		byte[] tiles = new byte[players[player].hand.length];
		
		System.arraycopy(players[player].hand, 0, tiles, 0, tiles.length);
		
		byte[] indices = insertSorted(tiles, selectedTile);
		
		byte total = 0;
		
		for (i = 0; i < indices.length; i++) if (indices[i] >= 0 && indices[i] < boardSize / 4) total++;
		
		if (total > 0) {
		
			byte[] sorted = new byte[total];
		
			for (i = 0; i < total; i++) sorted[i] = indices[i];
			
			for (m = 0; m < sorted.length - 3; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1] && sorted[m] == sorted[m + 2] && sorted[m] == sorted[m + 3]) {
					
					for (n = m; n < m + 4; n++) sorted[n] = -1;
										
					players[player].tiles[1][1]++;
					players[player].tileCounts[2][3]++;
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 2; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1] && sorted[m] == sorted[m + 2]) {
					
					for (n = m; n < m + 3; n++) sorted[n] = -1;
										
					players[player].tiles[1][1]++;
					players[player].tileCounts[2][2]++;
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 1; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1]) {
					
					for (n = m; n < m + 2; n++) sorted[n] = -1;
										
					players[player].tiles[1][0]++;
					players[player].tileCounts[2][0]++;
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 2; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < 21) {
					
					n_search:
					
					for (n = (byte) (m + 1); n < sorted.length; n++) {
						
						if (sorted[n] >= 0 && sorted[n] < 24 && sorted[n] - sorted[m] == 3) {
				
							for (p = (byte) (n + 1); p < sorted.length; p++) {
						
								if (sorted[p] >= 0 && sorted[p] < 27 && sorted[p] - sorted[n] == 3) {
									
									sorted[m] = sorted[n] = sorted[p] = -1;
									
									players[player].tiles[1][2]++;
									players[player].tileCounts[2][1]++;
									
									break n_search;
									
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			
			return;
		
		}
		
	}
	
	// counts melds in the order: kongs, pungs, chows, pairs
	public final void scoreMeldsD(byte player) {
		
		// Same counting with kongs and pungs first, then chows, and pairs last.
		byte i, m, n, p;
		
		for (i = 0; i < players[player].tiles[1].length; i++) players[player].tiles[1][i] = 0;
		
		for (i = 0; i < players[player].tileCounts[2].length; i++) players[player].tileCounts[2][i] = 0;
	 
		byte[] tiles = new byte[players[player].hand.length];
		
		System.arraycopy(players[player].hand, 0, tiles, 0, tiles.length);
		
		byte[] indices = insertSorted(tiles, selectedTile);
		
		byte total = 0;
		
		for (i = 0; i < indices.length; i++) if (indices[i] >= 0 && indices[i] < boardSize / 4) total++;
		
		if (total > 0) {
		
			byte[] sorted = new byte[total];
		
			for (i = 0; i < total; i++) sorted[i] = indices[i];
			
			for (m = 0; m < sorted.length - 3; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1] && sorted[m] == sorted[m + 2] && sorted[m] == sorted[m + 3]) {
					
					for (n = m; n < m + 4; n++) sorted[n] = -1;
										
					players[player].tiles[1][1]++;
					players[player].tileCounts[2][3]++;
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 2; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1] && sorted[m] == sorted[m + 2]) {
					
					for (n = m; n < m + 3; n++) sorted[n] = -1;
										
					players[player].tiles[1][1]++;
					players[player].tileCounts[2][2]++;
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 2; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < 21) {
					
					n_search:
					
					for (n = (byte) (m + 1); n < sorted.length; n++) {
						
						if (sorted[n] >= 0 && sorted[n] < 24 && sorted[n] - sorted[m] == 3) {
				
							for (p = (byte) (n + 1); p < sorted.length; p++) {
						
								if (sorted[p] >= 0 && sorted[p] < 27 && sorted[p] - sorted[n] == 3) {
									
									sorted[m] = sorted[n] = sorted[p] = -1;
									
									players[player].tiles[1][2]++;
									players[player].tileCounts[2][1]++;
									
									break n_search;
									
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			
			for (m = 0; m < sorted.length - 1; m++) {
				
				if (sorted[m] >= 0 && sorted[m] < boardSize / 4 && sorted[m] == sorted[m + 1]) {
					
					for (n = m; n < m + 2; n++) sorted[n] = -1;
										
					players[player].tiles[1][0]++;
					players[player].tileCounts[2][0]++;
					
				}
				
			}
			
			return;
		
		}
		
	}
	
	/**
	 * Sets multiplier from m, the largest purse[0] + purse[1] among ready players: m / 30000, with
	 * the divisor growing by 10000 per ten steps from 10 upward. For example m = 450000 first
	 * gives 15, then 450000 / 40000 = 11. Below 30000 the result 0 is raised to 1, and results of
	 * 100 or more are held at 99.
	 */
	private void updateMultiplier() {
		
		int m = 0;
		
		for (byte i = 0; i < players.length; i++) {
			
			if (players[i].ready[0] && m < players[i].purse[0] + players[i].purse[1]) m = players[i].purse[0] + players[i].purse[1];
			
		}
		
		multiplier = m / 30000;
		
		if (multiplier >= 10) multiplier = m / (30000 + multiplier / 10 * 10000);
		
		if (multiplier <= 0) {
			
			multiplier = 1;
			
			return;
			
		}
		
		if (multiplier >= 100) multiplier = 99;
		
	}
	
	private void updateAliveCount() {
		
		aliveCount = 0;
		
		for (byte i = 0; i < players.length; i++) if (players[i].ready[0]) aliveCount++;
		
	}
	
	// hand positions of tile pairs that form a sequence with the given tile
	public final byte[][] findTilesOf(byte player, byte id) {
		
		// Returns one row per complete run, holding the hand positions of the first copy of each
		// of the two other values, or null when id is not a suit tile 0..26 or no run is complete.
		// For example id 7 has groups {1, 4}, {4, 10} and {10, 13}, and a hand holding 4 and 10
		// gives one row.
		byte[][] out = null;
		
		byte[][] equals;
		
		if (id >= 0 && id < boardSize / 4 && (equals = getTileGroups(id)) != null && id >= 0 && id < boardSize / 4) {
			
			// checks[k][m] records whether value equals[k][m] appears anywhere in the hand.
			boolean[][] checks = new boolean[equals.length][2];
			
			for (byte i = 0; i < checks.length; i++) {
				
				checks[i][0] = checks[i][1] = false;
				
			}
			
			byte total = 0;
								
			for (byte j = 0; j < players[player].hand.length; j++) {
					
				for (byte k = 0; k < equals.length; k++) {
						
					for (byte m = 0; m < equals[k].length; m++) {
							
						if (players[player].hand[j] == equals[k][m]) checks[k][m] = true;
							
					}
						
				}
					
			}
				
			for (byte n = 0; n < checks.length; n++) {
					
				if (checks[n][0] && checks[n][1]) total++;
					
			}
				
			if (total > 0) {
				
				out = new byte[total][2];
					
				byte index = 0;
					
				for (byte p = 0; p < equals.length; p++) {
						
					if (!(checks[p][0] && checks[p][1])) continue;
						
					for (byte q = 0; q < equals[p].length; q++) {
							
						for (byte s = 0; s < players[player].hand.length; s++) {
								
							if (equals[p][q] == players[player].hand[s]) {
									
								out[index][q] = s;
									
								// A row is finished once the position of its last value has been
								// written.
								if (q == equals[p].length - 1) index++;
									
								break;
									
							}
								
						}
							
					}
						
				}
				
				return out;
				
			}
			
			return out;
				
		}
		
		return out;
  	
	}
	
	/**
	 * Finds three equal neighbours whose fourth copy is either the next slot or the hand's last
	 * slot, which holds a drawn tile not yet sorted. Each row lists four hand positions, and null
	 * is returned when there are none. The rest of the hand must be sorted.
	 */
	public final byte[][] findQuads(byte player) {
		
		byte[][] out = null;
		
		byte total = 0;
		
		for (byte i = 0; i < players[player].hand.length - 3; i++) {
			
			if (players[player].hand[i] >= 0 && players[player].hand[i] < boardSize / 4 && players[player].hand[i] == players[player].hand[i + 1] && players[player].hand[i] == players[player].hand[i + 2] && (players[player].hand[i] == players[player].hand[i + 3] || players[player].hand[i] == players[player].hand[players[player].hand.length - 1])) total++;
			
		}
		
		if (total > 0) {
			
			out = new byte[total][4];
			
			// Row i holds the i-th quad found.
			byte i = 0;
				
			for (byte j = 0; j < players[player].hand.length - 3; j++) {
				
				if (players[player].hand[j] >= 0 && players[player].hand[j] < boardSize / 4 && players[player].hand[j] == players[player].hand[j + 1] && players[player].hand[j] == players[player].hand[j + 2] && (players[player].hand[j] == players[player].hand[j + 3] || players[player].hand[j] == players[player].hand[players[player].hand.length - 1])) {

					for (byte k = 0; k < out[i].length; k++) out[i][k] = (byte) (j + k);
					
					// For example, copies at 5, 6 and 7 with the draw in slot 13 of a 14-slot hand
					// give the row {5, 6, 7, 13}.
					if (players[player].hand[j] == players[player].hand[players[player].hand.length - 1]) out[i][3] = (byte) (players[player].hand.length - 1);
					
					i++;
					
				}

			}
			
			return out;
			
		}
		
		return out;
		
	}
	
	/**
	 * Returns the positions of the first three neighbouring copies of id, which the sorted hand
	 * keeps together. Returns null when id is outside 0..33 or no such run exists.
	 */
	public final byte[] findTriple(byte player, byte id) {
		
		byte[] out = null;
		
		if (id >= 0 && id < boardSize / 4) {
			
			for (byte j = 0; j < players[player].hand.length - 2; j++) {
		
				if (players[player].hand[j] >= 0 && players[player].hand[j] < boardSize / 4 && players[player].hand[j] == id && players[player].hand[j] == players[player].hand[j + 1] && players[player].hand[j] == players[player].hand[j + 2]) {
		
					out = new byte[3];
				
					for (byte k = 0; k < out.length; k++) out[k] = (byte) (j + k);
					
					return out;
			
				}
			
			}
			
			return out;
			
		}
		
		return out;
		
	}
	
	/**
	 * Returns the positions of the first two neighbouring copies of id, or null when id is outside
	 * 0..33 or none are found.
	 */
	public final byte[] findPair(byte player, byte id) {
		
		byte[] out = null;
		
		if (id >= 0 && id < boardSize / 4) {
			
			for (byte j = 0; j < players[player].hand.length - 1; j++) {
	
				if (players[player].hand[j] >= 0 && players[player].hand[j] < boardSize / 4 && players[player].hand[j] == id && players[player].hand[j] == players[player].hand[j + 1]) {
		
					out = new byte[2];
				
					for (byte k = 0; k < out.length; k++) out[k] = (byte) (j + k);
					
					return out;
			
				}
			
			}
			
			return out;
			
		}
		
		return out;
		
	}
	
	/**
	 * True when the cell one step along the current player's heading has layer 0 value 6..10. A
	 * step that stepFrom clamps back onto the same cell at the grid edge counts as blocked.
	 */
	public final boolean canPlaceAt(byte row, byte col) {
		
		byte[] l;
		
		if ((l = stepFrom(row, col, (byte) -1))[0] == row && l[1] == col) return false;
		
		byte id;
		
		if ((id = (byte) getCell(l[0], l[1], 0)) >= 6 && id <= 10) return true;
		
		return false;
		 
	}
	
	/**
	 * Starts a player's move. It announces selectedTile if one is on offer, returns the view from
	 * the hand to the board, rolls unless a reroll is pending, and hands the roll to runTurn.
	 */
	public final void startTurn(byte player) {
		
		if (selectedTile >= 0 && selectedTile < boardSize / 4) {
			
			canvas.inputEnabled = true;
			
			String msg = canvas.getString(47, 2);
		
			byte[] tile = decodeTile(selectedTile);
				
			String tileName = "";
			
			// tile[0] below 3 is a suit, named as rank then suit. Otherwise the name comes from
			// table 48 after the three suit entries.
			if (tile[0] < 3) tileName += canvas.getString(49, tile[1]) + canvas.getString(48, tile[0]);
			
			else tileName += canvas.getString(48, tile[1] + 3);
			
			// Fills text 47,2 with the player's name and the tile's name.
			msg = canvas.formatText(msg, new String[] { canvas.getString(11, player), tileName });
							
			canvas.drawTip(msg, null);
			
			// Input is on while the tip shows and switched off again when a computer player, any
			// but 0, is current.
			if (currentPlayer != 0) canvas.inputEnabled = false;
			
			// sortTiles moves the hand's last slot into order.
			sortTiles(player);
			
		}
		
		menuOpen = false;
		
		canvas.menuOpen = true;
		
		canvas.handMode = false;
		
		boardDirty = false;
	
		lastPlayer = player;
		
		for (byte i = 0; i < highlighted.length; i++) highlighted[i] = false;
		
		lastPlayer = player;
		
		// nextInt shifted right by one is never negative, so % 6 gives 0..5 and diceRoll 49..54;
		// while reloadPending is set the previous value is kept.
		if (!reloadPending) diceRoll = 49 + (random.nextInt() >>> 1) % 6;
		
		runTurn(diceRoll);
		
	}
	
	/**
	 * Keeps purse values within seven digits, the width paintHud shows, and removes a player whose
	 * cash and purse[1] are used up. Cash at or below zero is first covered from purse[1]: cash
	 * -500 and purse[1] 300 leave purse[1] at -200 and cash at 0, so the player is out.
	 */
	public final void checkBankruptcy(byte player) {
		
		if (players[player].ready[0]) {
			
			// While purse[1] is over the cap, cash is not looked at in this call.
			if (players[player].purse[1] > 9999999) {
				
				players[player].purse[1] = 9999999;
				
				return;
				
			}
			
			if (players[player].purse[0] <= 0) {
				
				players[player].purse[1] += players[player].purse[0];
				
				players[player].purse[0] = 0;
				
				if (players[player].purse[1] <= 0) {
					
					// Centres the view on the player before the tip.
					scrollTo(players[player].state[0], players[player].state[1], true, true);
					
					canvas.refresh();
					
					canvas.inputEnabled = true;
					
					String msg = canvas.formatText(canvas.getString(54, 0), new String[] { canvas.getString(11, player) });
									
					canvas.drawTip(msg, null);
					
					if (currentPlayer != 0) canvas.inputEnabled = false;
					
					players[player].purse[1] = 0;
					
					players[player].ready[0] = false;
					
					// the bankrupt player's lots become free again
					for (byte i = 0; i < scratchRect[4]; i++) {

						for (byte j = 0; j < scratchRect[5]; j++) {
		
							// getCell takes x then y here, over the range scrollTo sets to the
							// whole grid. Lots owned by the player (layer 0 = player + 1) become
							// 11, which getTileInfo treats as unowned.
							if ((byte) getCell(i, j, 0) - 1 == player) setGridCell(i, j, 0, 11);
		
						}
		
					}
					
					// Losing player 0 ends the game through fresh, which processTurn checks.
					if (player == 0) {
						
						fresh = true;
						
						return;
						
					}
						
					updateAliveCount();
					
					// The one left is player 0, since player 0's own loss returned above; the game
					// ends after this tip.
					if (aliveCount == 1) {
						
						currentPlayer = 0;
						
						canvas.inputEnabled = true;
						
						scrollTo(players[currentPlayer].state[0], players[currentPlayer].state[1], true, true);
						
						canvas.refresh();
						
						msg = canvas.formatText(canvas.getString(54, 1), new String[] { canvas.getString(11, currentPlayer) });
										
						canvas.drawTip(msg, null);
						
						fresh = true;
						
						return;
						
					}
						
					// Passes the turn to the next ready player. The loop ends because at least two
					// players are still ready. Coming back round to player 0, runTurn closes the
					// round.
					currentPlayer++;
					
					if (currentPlayer >= players.length) currentPlayer = 0;
					
					while (!players[currentPlayer].ready[0]) {
						
						currentPlayer++;
						
						if (currentPlayer >= players.length) currentPlayer = 0;
						
					}
					
					// Input follows whether player 0 now holds the turn.
					if (currentPlayer == 0) {
						
						canvas.inputEnabled = true;
						
						return;
						
					}
					
					canvas.inputEnabled = false;
					
					return;
		
				}
				
				return;
				
			}
			
			// The cash cap is applied only while cash is positive.
			if (players[player].purse[0] > 9999999) players[player].purse[0] = 9999999;
			
		}
		
	}
	
	/**
	 * Ends a round: advances the date, counts down each ready player's status, refreshes
	 * multiplier and pays incomes into purse[1].
	 */
	private void nextRound() {

		day++;
		
		updateDateText();
							
		for (byte i = 0; i < players.length; i++) {
								
			if (players[i].ready[0] && players[i].state[3] > 0) {

				players[i].state[3]--;
									
				// When the counter reaches 0 the status kind is cleared, ending a skip or one-step
				// status.
				if (players[i].state[3] <= 0) players[i].state[4] = 0;
								
			}
					
		}
		
		updateMultiplier();
		
		for (byte i = 0; i < players.length; i++) {
				
			if (players[i].ready[0]) {

				// Day 1 is the first round of a new month: purse[1] grows by 0.1 percent per
				// multiplier step, for example 500000 / 1000 * 2 = 1000.
				if (day == 1) players[i].purse[1] += players[i].purse[1] / 1000 * multiplier;
				 
				// Per-round income from second-line buildings, for example three of the
				// position[5] kind at multiplier 2 give 3 * 20 * 2 = 120.
				if (players[i].position[5] > 0) players[i].purse[1] += players[i].position[5] * rents[3] * multiplier;

				if (players[i].position[6] > 0) players[i].purse[1] += players[i].position[6] * rents[4] * multiplier;
				
			}
				
		}
		
	}
	
	/**
	 * Turns a heading: times 0 and 1 give the two side headings, 2 keeps it and 3 reverses it. For
	 * example heading 0 gives 3, 2, 0 and 1 for times 0..3, and 1 is opposite(0). Any other input
	 * gives -1.
	 */
	public final byte rotate(byte dir, byte times) {
		
		switch (dir) {
		
			case 0:
			
				switch (times) {
				
					case 0: return 3;
					case 1: return 2;
					case 2: return dir;
					case 3: return 1;
					default: return -1;
					
				}
			
			case 1:
			
				switch (times) {
				
					case 0: return 2;
					case 1: return 3;
					case 2: return dir;
					case 3: return 0;
					default: return -1;
					
				}
			
			case 2:
			
				switch (times) {
				
					case 0: return 0;
					case 1: return 1;
					case 2: return dir;
					case 3: return 3;
					default: return -1;
					
				}
			
			case 3:

				switch (times) {

					case 0: return 1;
					case 1: return 0;
					case 2: return dir;
					case 3: return 2;
					default: return -1;

				}
			
			default: return -1;
			
		}

	}
	
	/**
	 * Runs the menus and the prompts of the cell landed on. type 0 is the first level and type 1
	 * the second; index is a main-menu choice (below 0 for none) and data, when given, the cell
	 * description from getTileInfo. Submenus call handleAction again with the next main-menu
	 * result, so the menu keeps coming back until a result below 0 ends the chain.
	 */
	final void handleAction(byte type, int index, byte[] data) {
		
		canvas.resetInput();
		
		// animFrame is non-zero while a menu is up, and paintHud only animates the die face when
		// it is 0.
		animFrame = (byte) (type + 2);
		
		switch (type) {
		
			case 0:
			
				// In hand view index picks 0 for the previous ready player, 1 for the next, and 2
				// to go back to the menu.
				if (canvas.handMode && index >= 0) {

					if (!menuOpen) {

						// The view opens on the hand row, which holds tiles for every ready player; a row
						// kept from the previous player may be empty, and the arrows would search it forever.
						canvas.cursor = 0;
						
						canvas.tileGroup = 2;

						browse:
						
						switch (index) {

							case 0:

								playerIndex--;

								if (playerIndex < 0) playerIndex = (byte) (players.length - 1);

								do {

									if (players[playerIndex].ready[0]) break browse;

									playerIndex--;

								} while (playerIndex >= 0);
								
								// When the downward search runs past player 0, the index restarts
								// at the last player.
								playerIndex = (byte) (players.length - 1);

								break;

							case 1:

								playerIndex++;

								if (playerIndex >= players.length) playerIndex = 0;

								do {

									if (players[playerIndex].ready[0]) break browse;

									playerIndex++;

								} while (playerIndex < players.length);
								
								// When the upward search runs past the last player, the index
								// restarts at 0.
								playerIndex = 0;

								break;

							case 2:
							
								playerIndex = currentPlayer;
								
								canvas.menuOpen = true;

								canvas.handMode = false;
								
								handleAction(type, canvas.runMenu(canvas.splitLines(canvas.strings[27]), 0, -1, -1, true), null);
								
								break;
								
							default:
								
								break;

						}

					}

					return;

				}

				// Main menu: 0 hand view, 1 purse values, 2 holdings, 3 items, 4 placing a tile.
				if (data == null && index >= 0) {

					switch (index) {

						case 0:
						
							playerIndex = currentPlayer;
						
							canvas.cursor = 0;
							
							canvas.tileGroup = 2;

							canvas.menuOpen = true;

							canvas.handMode = true;
							
							animFrame = 0;

							break;

						case 1: {

							canvas.menuOpen = true;
							
							String[] items = canvas.splitLines(canvas.strings[17]);

							String[] descs = new String[items.length];

							for (byte i = 0; i < descs.length; i++) descs[i] = "";

							String[] values = new String[items.length];

							// One line per entry of strings[17], each showing purse[i] with the
							// prefix of text 16,0.
							for (byte i = 0; i < values.length; i++) values[i] = canvas.getString(16, 0) + players[currentPlayer].purse[i];
							
							canvas.runChoice(canvas.getString(27, index), items, descs, values);
							
							handleAction(type, canvas.runMenu(canvas.splitLines(canvas.strings[27]), 0, -1, -1, true), null);
							
							break;
							
						}

						case 2: {

							canvas.menuOpen = true;
						
							String[] items = canvas.splitLines(canvas.strings[28]);

							String[] descs = new String[items.length];

							for (byte i = 0; i < descs.length; i++) descs[i] = "";

							String[] values = new String[items.length];

							// Holdings counts from position[2] onwards.
							for (byte i = 0; i < values.length; i++) values[i] = "x " + String.valueOf(players[currentPlayer].position[i + 2]);
							
							canvas.runChoice(canvas.getString(27, index), items, descs, values);
							
							handleAction(type, canvas.runMenu(canvas.splitLines(canvas.strings[27]), 0, -1, -1, true), null);

							break;
							
						}

						case 3: {

							canvas.menuOpen = false;

							setMessages((byte) 1, (byte) 4);

							// items[] is the item inventory: items[k] is how many of item k
							// the player holds.
							String[][] names = new String[players[currentPlayer].items.length][1];

							// Item data is loaded only when a list needs it.
							if (itemList == null) {

								itemList = new Vector();

								canvas.loadFrames(0, itemList);

							}

							for (byte i = 0; i < names.length; i++) canvas.accessBits(itemList, i, 0, 0, names[i], false);

							String[] counts = new String[players[currentPlayer].items.length];

							for (byte i = 0; i < counts.length; i++) counts[i] = "x " + players[currentPlayer].items[i];

							String[] labels = new String[players[currentPlayer].items.length];

							for (byte i = 0; i < labels.length; i++) labels[i] = names[i][0];

							int n;
							
							if ((n = canvas.runChoice(canvas.getString(27, index), labels, counts)) < 0) {
								
								canvas.menuOpen = true;
								
								handleAction(type, canvas.runMenu(canvas.splitLines(canvas.strings[27]), 0, -1, -1, true), null);
								
							} else {

								String[] desc = new String[1];

								canvas.accessBits(itemList, n, 1, 0, desc, false);

								if (canvas.confirmed(canvas.getString(16, 2) + labels[n] + canvas.getString(16, 3) + desc[0])) {

									// Items 0..4 need a target and go to the second level with
									// index 3; 5..7 and 9 act on the current player. Item 8, or a
									// number past the list, is refused here, because the rent
									// prompts use item 8.
									if (players[currentPlayer].items[n] > 0) {

										if (n >= 0 && n <= 4) {

											pendingName = labels[n];

											itemIndex = (byte) n;
											
											handleAction((byte) (type + 1), index, null);

										} else if (n >= 5 && n < players[currentPlayer].items.length && n != 8) {

											if (useItem((byte) n, currentPlayer, (byte) -1)) {

												if (n < 8) canvas.drawTip(canvas.formatText(canvas.getString(29, 1), new String[] { labels[n] }), null);

											} else canvas.drawTip(canvas.formatText(canvas.getString(33, 2), new String[] { labels[n] }), null);

										} else canvas.drawTip(canvas.getString(44, 0), null);

									} else canvas.drawTip(canvas.formatText(canvas.getString(29, 0), new String[] { labels[n] }), null);

								}

								// Choices below 9 show the list again; after item 9, a reroll, the
								// menu is left.
								if (n < 9) handleAction(type, index, null);

							}
							
							itemList = null;
							
							break;
							
						}

						case 4: {

							// Describes the current player's cell for the text of the tip.
							byte[] info = getTileInfo(players[currentPlayer].state[0], players[currentPlayer].state[1]);
						
							canvas.menuOpen = false;
							
							setMessages((byte) 1, (byte) 4);
							
							// Refreshes tileCounts[2] for the current hand before the counts below
							// are summed.
							scoreMeldsA(currentPlayer);
							
							byte[] itemCounts = new byte[players[currentPlayer].tileCounts[0].length];
							
							for (byte i = 0; i < players[currentPlayer].tileCounts[0].length; i++) {
							
								itemCounts[i] = 0;
								
								// The count for each meld kind sums every row of tileCounts and is
								// held to 0..5. Using one lowers row 0, so spent uses cancel
								// earned ones.
								for (byte j = 0; j < players[currentPlayer].tileCounts.length; j++) itemCounts[i] += players[currentPlayer].tileCounts[j][i];
								
								if (itemCounts[i] < 0) itemCounts[i] = 0;
								
								else if (itemCounts[i] > 5) itemCounts[i] = 5;
								
							}
							
							String[] items = canvas.splitLines(canvas.strings[50]);
							
							String[] descs = new String[items.length];
							
							for (byte i = 0; i < descs.length; i++) descs[i] = "x " + itemCounts[i];
							
							int n;
							
							if ((n = canvas.runChoice(canvas.getString(27, index), items, descs)) >= 0) {
							
								if (itemCounts[n] > 0) {
								
									// placeTile writes n + 1 into layer 3 over the row of lots
									// beside the player's cell.
									if (placeTile(players[currentPlayer].state[0], players[currentPlayer].state[1], (byte) n)) {
						
										canvas.drawTip(canvas.formatText(canvas.getString(51, 1), new String[] { canvas.getString(52, getCell(info[1], info[2], 3) - 1) }), null);
									
										players[currentPlayer].tileCounts[0][n]--;
									
									} else canvas.drawTip(canvas.getString(51, 0), null);
									
								} else canvas.drawTip(canvas.formatText(canvas.getString(51, 2), new String[] { canvas.getString(50, n) }), null);
								
							}
							
							canvas.menuOpen = true;
							
							handleAction(type, canvas.runMenu(canvas.splitLines(canvas.strings[27]), 0, -1, -1, true), null);
							
							break;
							
						}
							
						default:
							
							break;
										
					}

					return;

				}

				if (data != null) {
					
					// data[0] is the cell kind: 0 event, 1 shop, 2 lot, 3 park, 4 purse view, 5..8
					// buildings (5 and 6 the two levels of the first line, 7 and 8 of the second).
					switch (data[0]) {

						case 0:
						
							canvas.menuOpen = true;

							showTileEvent(currentPlayer);
							
							break;
							
						case 1: {
						
							canvas.menuOpen = false;

							setMessages((byte) 3, (byte) 2);

							String[][] names = new String[itemKinds.length][1];

							if (itemList == null) {

								itemList = new Vector();

								canvas.loadFrames(0, itemList);

							}

							for (byte i = 0; i < names.length; i++) canvas.accessBits(itemList, itemKinds[i], 0, 0, names[i], false);

							String[] costs = new String[itemKinds.length];
							
							int[] amounts = new int[itemKinds.length];

							for (byte i = 0; i < costs.length; i++) {

								// A bought slot shows text 30,3 instead of a price; an unbought
								// one costs the item's price from itemList times multiplier.
								if (itemUsed[i]) {

									amounts[i] = 0;

									costs[i] = canvas.getString(30, 3);

								} else {

									amounts[i] = canvas.accessBits(itemList, itemKinds[i], 2, 0, names[i], false) * multiplier;

									costs[i] = canvas.getString(16, 0) + amounts[i];

								}

							}

							String[] labels = new String[itemKinds.length];

							for (byte i = 0; i < labels.length; i++) labels[i] = names[i][0];

							int n;
							
							if ((n = canvas.runChoice(canvas.getString(13, data[0]), labels, costs)) >= 0) {

								if (itemUsed[n]) {

									canvas.drawTip(canvas.formatText(canvas.getString(30, 2), new String[] { labels[n] }), null);

								} else {

									String[] desc = new String[1];

									canvas.accessBits(itemList, itemKinds[n], 1, 0, desc, false);

									if (canvas.confirmed(canvas.getString(16, 2) + labels[n] + canvas.getString(16, 3) + desc[0])) {

										if (players[currentPlayer].purse[0] >= amounts[n]) {

											players[currentPlayer].purse[0] -= amounts[n];

											players[currentPlayer].items[itemKinds[n]]++;

											itemUsed[n] = true;

											canvas.drawTip(canvas.formatText(canvas.getString(30, 1), new String[] { labels[n] }), null);

										} else canvas.drawTip(canvas.getString(30, 0), null);

									}

								}

								// The shop is shown again through the same path with a fresh cell
								// description.
								handleAction(type, -1, getTileInfo(players[currentPlayer].state[0], players[currentPlayer].state[1]));
								
							}

							itemList = null;

							break;
							
						}
						
						case 2:

							// pendingAction[3] is the owner: below 0 for unowned, the current
							// player, or another player.
							if (pendingAction[3] < 0) {
							
								canvas.menuOpen = false;
								
								setMessages((byte) 3, (byte) 2);
								
								String[] items = canvas.splitLines(canvas.strings[18]);
								
								String[] descs = new String[items.length];
								
								String[] values = new String[items.length];
								
								for (byte i = 0; i < descs.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								// The cost grows with layer 3 of the cell: a value of 2 at
								// multiplier 3 gives 500 * 3 * 3 = 4500.
								int cost = prices[0] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
								
								values[0] = canvas.getString(16, 0) + cost;
								
								if (canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values) >= 0) {
									
									if (players[currentPlayer].purse[0] >= cost) {
									
										// Buying writes player + 1 into layer 0 as the owner and
										// counts a lot in position[2].
										if (setGridCell(pendingAction[1], pendingAction[2], 0, currentPlayer + 1)) {
											
											players[currentPlayer].purse[0] -= cost;
										
											players[currentPlayer].position[2]++;
							
											canvas.drawTip(canvas.formatText(canvas.getString(30, 1), new String[] { canvas.getString(28, 0) }), null);
											
										} else canvas.drawTip(canvas.getString(33, 0), null);
									
									} else canvas.drawTip(canvas.getString(30, 0), null);
									
								}
							
							} else if (pendingAction[3] == currentPlayer) {
							
								canvas.menuOpen = false;
								
								setMessages((byte) 6, (byte) 2);
								
								String[] items = canvas.splitLines(canvas.strings[20]);
							
								String[] descs = new String[items.length];
							
								for (byte i = 0; i < descs.length; i++) descs[i] = "";
							
								String[] values = new String[items.length];
							
								for (byte i = 0; i < values.length; i++) values[i] = canvas.getString(16, 0) + (rents[0] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier);
									
								if (canvas.runChoice(canvas.getString(28, 0), items, descs, values) >= 0) {

									canvas.resetInput();

									// On one's own lot, the second level offers a building.
									handleAction((byte) (type + 1), -1, pendingAction);

								}
							
							} else if (pendingAction[3] >= 0 && pendingAction[3] < players.length) {
							
								canvas.menuOpen = true;
								
								String[] items = canvas.splitLines(canvas.strings[19]);
							
								String[] descs = new String[items.length];
							
								String[] values = new String[items.length];
							
								for (byte i = 0; i < items.length; i++) {
									
									descs[i] = "";
									
									values[i] = "";
									
								}
									
								int rent = rents[0] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
								
								values[0] = canvas.getString(11, pendingAction[3]);
								
								values[1] = canvas.getString(16, 0) + rent;
									
								canvas.runChoice(canvas.getString(28, 0), items, descs, values);
								
								// Rent to another player comes out of cash and goes into the
								// owner's purse[1] without asking, even when cash goes negative.
								players[currentPlayer].purse[0] -= rent;
								
								players[pendingAction[3]].purse[1] += rent;
							
							}

							break;
							
						case 3:
							
							canvas.menuOpen = true;
							
							break;
							
						case 4: {

							canvas.menuOpen = true;
							
							String[] items = canvas.splitLines(canvas.strings[17]);
							
							for (byte i = 0; i < items.length; i++) items[i] = canvas.getString(17, i);
							
							String[] values = new String[items.length];
							
							int[] amounts = new int[items.length];
								
							for (byte i = 0; i < values.length; i++) {
										
								amounts[i] = players[currentPlayer].purse[i];
								
								values[i] = canvas.getString(16, 0) + amounts[i];
										
							}
									
							canvas.runChoice(canvas.getString(13, data[0]), items, values);
							
							// fastRepaint is off for one refresh so that paint draws the HUD with
							// the new values.
							canvas.fastRepaint = false;
							
							canvas.refresh();
							
							canvas.fastRepaint = true;
										
							break;
							
						}
							
						case 5:
							
							if (pendingAction[3] < 0) {
							
								canvas.menuOpen = false;
								
								setMessages((byte) 3, (byte) 2);
								
								String[] items = canvas.splitLines(canvas.strings[21]);
								
								String[] descs = new String[items.length];
								
								String[] values = new String[items.length];
								
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								// prices[1] buys a first-level building of the first line.
								int cost = prices[1] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
								
								values[0] = String.valueOf(pendingAction[4]);
								
								values[1] = canvas.getString(16, 0) + cost;
								
								if (canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values) >= 0) {
									
									if (players[currentPlayer].purse[0] >= cost) {
									
										if (setGridCell(pendingAction[1], pendingAction[2], 0, currentPlayer + 1)) {
											
											players[currentPlayer].purse[0] -= cost;
										
											players[currentPlayer].position[3]++;
							
											canvas.drawTip(canvas.formatText(canvas.getString(30, 1), new String[] { canvas.getString(28, 1) }), null);
											
										} else canvas.drawTip(canvas.getString(33, 0), null);
									
									} else canvas.drawTip(canvas.getString(30, 0), null);
									
								}
							
							} else if (pendingAction[3] == currentPlayer) {
							
								canvas.menuOpen = false;
								
								setMessages((byte) 5, (byte) 2);
								
								String[] items = canvas.splitLines(canvas.strings[23]);
								
								String[] descs = new String[items.length];
								
								String[] values = new String[items.length];
								
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								// Upgrading to kind 7 costs half of prices[2], needs a first-level
								// building counted in position[3], and moves one count on to
								// position[4].
								int cost = prices[2] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier / 2;
								
								values[0] = String.valueOf(pendingAction[4]);
								
								values[1] = canvas.getString(16, 0) + (rents[1] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier);
								
								values[2] = itemRange[0] + canvas.getString(16, 1);
									
								if (canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values) >= 0) {
								
									String tempText = canvas.formatText(canvas.getString(33, 1), new String[] { canvas.getString(28, 1), canvas.getString(16, 0) + cost });
									
									if (canvas.confirmed(tempText)) {
									
										if (players[currentPlayer].purse[0] >= cost) {
										
											if (setGridCell(pendingAction[1], pendingAction[2], 1, 7) && players[currentPlayer].position[3] > 0) {
											
												players[currentPlayer].purse[0] -= cost;
										
												players[currentPlayer].position[3]--;
										
												players[currentPlayer].position[4]++;
							
												canvas.drawTip(canvas.formatText(canvas.getString(34, 1), new String[] { canvas.getString(28, 1) }), null);
											
											} else canvas.drawTip(canvas.getString(33, 0), null);
										
										} else canvas.drawTip(canvas.getString(34, 0), null);
									
									}
									
								}
							
							} else if (pendingAction[3] >= 0 && pendingAction[3] < players.length) {
							
								canvas.menuOpen = true;
								
								String[] items = canvas.splitLines(canvas.strings[22]);
							
								String[] descs = new String[items.length];
							
								String[] values = new String[items.length];
							
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								int rent = rents[1] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
								
								values[0] = canvas.getString(11, pendingAction[3]);
								
								values[1] = String.valueOf(pendingAction[4]);
								
								values[2] = canvas.getString(16, 0) + rent;
								
								values[3] = itemRange[0] + canvas.getString(16, 1);
									
								canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values);
								
								// Landing on another's building also sets a skip status whose
								// counter is itemRange[0] + 1 = 2.
								players[currentPlayer].state[3] = (byte) (itemRange[0] + 1);
								players[currentPlayer].state[4] = 1;
								
								// If item 8 is held and its use is accepted, it clears that status
								// and waives the rent; declining, or a failed use, pays the rent.
								if (players[currentPlayer].items[8] > 0) {
									
									if (itemList == null) {
										
										itemList = new Vector();
										
										canvas.loadFrames(0, itemList);
										
									}
									
									String[] name = new String[1];
									
									canvas.accessBits(itemList, 8, 0, 0, name, false);
									
									String[] desc = new String[1];
									
									canvas.accessBits(itemList, 8, 1, 0, desc, false);
									
									if (canvas.confirmed(canvas.getString(16, 2) + name[0] + canvas.getString(16, 3) + desc[0])) {
										
										if (useItem((byte) 8, currentPlayer, (byte) -1)) canvas.drawTip(canvas.formatText(canvas.getString(29, 1), new String[] { name[0] }), null);
										
										else {
											
											players[currentPlayer].purse[0] -= rent;
											
											players[pendingAction[3]].purse[1] += rent;
											
											canvas.drawTip(canvas.getString(33, 0), null);
											
										}
										
									} else {
										
										players[currentPlayer].purse[0] -= rent;
										
										players[pendingAction[3]].purse[1] += rent;
										
									}
									
									itemList = null;
									
								} else {
									
									players[currentPlayer].purse[0] -= rent;
									
									players[pendingAction[3]].purse[1] += rent;
									
								}
							
							}

							break;

						case 6:
							
							if (pendingAction[3] < 0) {
							
								canvas.menuOpen = false;
								
								setMessages((byte) 3, (byte) 2);
								
								String[] items = canvas.splitLines(canvas.strings[21]);
								
								String[] descs = new String[items.length];
								
								String[] values = new String[items.length];
								
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								int cost = prices[2] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
								
								values[0] = String.valueOf(pendingAction[4]);
								
								values[1] = canvas.getString(16, 0) + cost;
								
								if (canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values) >= 0) {
									
									if (players[currentPlayer].purse[0] >= cost) {
									
										if (setGridCell(pendingAction[1], pendingAction[2], 0, currentPlayer + 1)) {
											
											players[currentPlayer].purse[0] -= cost;
										
											players[currentPlayer].position[4]++;
							
											canvas.drawTip(canvas.formatText(canvas.getString(30, 1), new String[] { canvas.getString(28, 2) }), null);
											
										} else canvas.drawTip(canvas.getString(33, 0), null);
									
									} else canvas.drawTip(canvas.getString(30, 0), null);
									
								}
							
							} else if (pendingAction[3] == currentPlayer) {
							
								canvas.menuOpen = true;
								
								String[] items = canvas.splitLines(canvas.strings[23]);
								
								String[] descs = new String[items.length];
								
								String[] values = new String[items.length];
								
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								values[0] = String.valueOf(pendingAction[4]);
								
								values[1] = canvas.getString(16, 0) + (rents[2] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier);
								
								values[2] = itemRange[1] + canvas.getString(16, 1);
									
								canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values);
							
							} else if (pendingAction[3] >= 0 && pendingAction[3] < players.length) {
							
								canvas.menuOpen = true;
								
								String[] items = canvas.splitLines(canvas.strings[22]);
							
								String[] descs = new String[items.length];
							
								String[] values = new String[items.length];
							
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								int rent = rents[2] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
								
								values[0] = canvas.getString(11, pendingAction[3]);
								
								values[1] = String.valueOf(pendingAction[4]);
								
								values[2] = canvas.getString(16, 0) + rent;
								
								values[3] = itemRange[1] + canvas.getString(16, 1);
									
								canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values);
								
								// Same as kind 5 but with counter itemRange[1] + 1 = 8.
								players[currentPlayer].state[3] = (byte) (itemRange[1] + 1);
								players[currentPlayer].state[4] = 1;
								
								if (players[currentPlayer].items[8] > 0) {
									
									if (itemList == null) {
										
										itemList = new Vector();
										
										canvas.loadFrames(0, itemList);
										
									}
									
									String[] name = new String[1];
									
									canvas.accessBits(itemList, 8, 0, 0, name, false);
									
									String[] desc = new String[1];
									
									canvas.accessBits(itemList, 8, 1, 0, desc, false);
									
									if (canvas.confirmed(canvas.getString(16, 2) + name[0] + canvas.getString(16, 3) + desc[0])) {
										
										if (useItem((byte) 8, currentPlayer, (byte) -1)) canvas.drawTip(canvas.formatText(canvas.getString(29, 1), new String[] { name[0] }), null);
										
										else {
											
											players[currentPlayer].purse[0] -= rent;
											
											players[pendingAction[3]].purse[1] += rent;
											
											canvas.drawTip(canvas.getString(33, 0), null);
											
										}
										
									} else {
										
										players[currentPlayer].purse[0] -= rent;
										
										players[pendingAction[3]].purse[1] += rent;
										
									}
									
									itemList = null;
									
								} else {
									
									players[currentPlayer].purse[0] -= rent;
									
									players[pendingAction[3]].purse[1] += rent;
									
								}
							
							}

							break;

						case 7:
							
							if (pendingAction[3] < 0) {
							
								canvas.menuOpen = false;
								
								setMessages((byte) 3, (byte) 2);
								
								String[] items = canvas.splitLines(canvas.strings[24]);
								
								String[] descs = new String[items.length];
								
								String[] values = new String[items.length];
								
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								int cost = prices[3] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
								
								values[0] = String.valueOf(pendingAction[4]);
								
								values[1] = canvas.getString(16, 0) + cost;
								
								if (canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values) >= 0) {
									
									if (players[currentPlayer].purse[0] >= cost) {
									
										if (setGridCell(pendingAction[1], pendingAction[2], 0, currentPlayer + 1)) {
											
											players[currentPlayer].purse[0] -= cost;
										
											players[currentPlayer].position[5]++;
							
											canvas.drawTip(canvas.formatText(canvas.getString(30, 1), new String[] { canvas.getString(28, 3) }), null);
											
										} else canvas.drawTip(canvas.getString(33, 0), null);
									
									} else canvas.drawTip(canvas.getString(30, 0), null);
									
								}
							
							} else if (pendingAction[3] == currentPlayer) {
							
								canvas.menuOpen = false;
								
								setMessages((byte) 5, (byte) 2);
								
								String[] items = canvas.splitLines(canvas.strings[26]);
							
								String[] descs = new String[items.length];
							
								String[] values = new String[items.length];
							
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								// Upgrading to kind 9 costs half of prices[4] and moves a count
								// from position[5] to position[6].
								int cost = prices[4] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier / 2;
								
								values[0] = String.valueOf(pendingAction[4]);
								
								// Shows the income rents[3] * multiplier that nextRound pays per
								// round for such a building.
								values[1] = canvas.getString(16, 0) + (rents[3] * multiplier) + " / " + canvas.getString(16, 1);
									
								if (canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values) >= 0) {
									
									String tempText = canvas.formatText(canvas.getString(33, 1), new String[] { canvas.getString(28, 3), canvas.getString(16, 0) + cost });
									
									if (canvas.confirmed(tempText)) {
									
										if (players[currentPlayer].purse[0] >= cost) {
										
											if (setGridCell(pendingAction[1], pendingAction[2], 1, 9) && players[currentPlayer].position[5] > 0) {
											
												players[currentPlayer].purse[0] -= cost;
										
												players[currentPlayer].position[5]--;
										
												players[currentPlayer].position[6]++;
							
												canvas.drawTip(canvas.formatText(canvas.getString(34, 1), new String[] { canvas.getString(28, 3) }), null);
											
											} else canvas.drawTip(canvas.getString(33, 0), null);
											
										} else canvas.drawTip(canvas.getString(34, 0), null);
									
									}
									
								}
							
							} else if (pendingAction[3] >= 0 && pendingAction[3] < players.length) {
							
								canvas.menuOpen = true;
								
								String[] items = canvas.splitLines(canvas.strings[25]);
							
								String[] descs = new String[items.length];
							
								String[] values = new String[items.length];
							
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								// Rent on the second line is twice rents[3]: at layer 3 value 0
								// and multiplier 1 it is 40.
								int rent = rents[3] * 2 * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
								
								values[0] = canvas.getString(11, pendingAction[3]);
								
								values[1] = String.valueOf(pendingAction[4]);
								
								values[2] = canvas.getString(16, 0) + rent;
									
								canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values);
								
								players[currentPlayer].purse[0] -= rent;
								
								players[pendingAction[3]].purse[1] += rent;
							
							}

							break;
							
						case 8:
							
							if (pendingAction[3] < 0) {
							
								canvas.menuOpen = false;
								
								setMessages((byte) 3, (byte) 2);
								
								String[] items = canvas.splitLines(canvas.strings[24]);
								
								String[] descs = new String[items.length];
								
								String[] values = new String[items.length];
								
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								int cost = prices[4] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
								
								values[0] = String.valueOf(pendingAction[4]);
								
								values[1] = canvas.getString(16, 0) + cost;
								
								if (canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values) >= 0) {
									
									if (players[currentPlayer].purse[0] >= cost) {
									
										if (setGridCell(pendingAction[1], pendingAction[2], 0, currentPlayer + 1)) {
											
											players[currentPlayer].purse[0] -= cost;
										
											players[currentPlayer].position[6]++;
							
											canvas.drawTip(canvas.formatText(canvas.getString(30, 1), new String[] { canvas.getString(28, 4) }), null);
											
										} else canvas.drawTip(canvas.getString(33, 0), null);
									
									} else canvas.drawTip(canvas.getString(30, 0), null);
									
								}
							
							} else if (pendingAction[3] == currentPlayer) {
							
								canvas.menuOpen = true;
								
								String[] items = canvas.splitLines(canvas.strings[26]);
							
								String[] descs = new String[items.length];
							
								String[] values = new String[items.length];
							
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								values[0] = String.valueOf(pendingAction[4]);
								
								values[1] = canvas.getString(16, 0) + (rents[4] * multiplier) + " / " + canvas.getString(16, 1);
									
								canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values);
							
							} else if (pendingAction[3] >= 0 && pendingAction[3] < players.length) {
							
								canvas.menuOpen = true;
								
								String[] items = canvas.splitLines(canvas.strings[25]);
							
								String[] descs = new String[items.length];
							
								String[] values = new String[items.length];
							
								for (byte i = 0; i < items.length; i++) {
								
									descs[i] = "";
									
									values[i] = "";
									
								}
								
								// Twice rents[4]: at layer 3 value 0 and multiplier 1 it is 100.
								int rent = rents[4] * 2 * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
								
								values[0] = canvas.getString(11, pendingAction[3]);
								
								values[1] = String.valueOf(pendingAction[4]);
								
								values[2] = canvas.getString(16, 0) + rent;
									
								canvas.runChoice(canvas.getString(13, pendingAction[0]), items, descs, values);
								
								players[currentPlayer].purse[0] -= rent;
								
								players[pendingAction[3]].purse[1] += rent;
							
							}

							break;
							
						default:
							
							break;
						
					}
					
					return;
					
				}
				
				break;
				
			case 1:

				// The second level does nothing in hand view.
				if (canvas.handMode) return;

				if (data == null && index >= 0) {
					
					switch (index) {

						case 3: {
						
							canvas.menuOpen = false;
							
							setMessages((byte) 1, (byte) 4);
	
							String[] items = canvas.splitLines(canvas.strings[11]);
							
							String[] descs = new String[items.length];
							
							for (byte i = 0; i < items.length; i++) descs[i] = "";
							
							int n;
							
							// The caller shows the item list again.
							if ((n = canvas.runChoice(pendingName, items, descs)) < 0) break;
	
							// n picks a player by number, and the waiting item is used on that
							// player.
							if (n < players.length && useItem(itemIndex, currentPlayer, (byte) n)) {
	
								canvas.drawTip(canvas.formatText(canvas.getString(29, 1), new String[] { pendingName }), null);
	
							}
							
							break;
							
						}
						
						default:
							
							break;
						
					}
					
					return;
					
				}
				
				if (data != null) {
					
					switch (data[0]) {
	
						case 2:
					
							if (pendingAction[3] == currentPlayer) {
							
								canvas.menuOpen = false;
		
								setMessages((byte) 0, (byte) 4);
		                      
								String[] items = canvas.splitLines(canvas.strings[31]);
								
								String[] values = new String[items.length];
		
								int[] entries = new int[items.length];
		
								for (byte i = 0; i < items.length; i++) {
		
									// Building costs: i = 0 uses prices[1] and i = 1 prices[3],
									// both halved, so at layer 3 value 0 and multiplier 1 they are
									// 2000 and 500.
									entries[i] = prices[(i + 1) * 2 - 1] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier / 2;
									
									values[i] = canvas.getString(16, 0) + entries[i];
		
								}
		
								int n;
								
								if ((n = canvas.runChoice(canvas.getString(15, 6), items, values)) < 0) {
								
									// Cancelling goes back to the lot prompt of the first level.
									handleAction((byte) (type - 1), -1, pendingAction);
		
									return;
		
								}
		
								if (players[currentPlayer].purse[0] >= entries[n]) {
		
									// Choice n writes kind 6 or 8 into layer 1 and moves a lot
									// count from position[2] to position[3] or position[5].
									if (setGridCell(pendingAction[1], pendingAction[2], 1, n * 2 + 6) && players[currentPlayer].position[2] > 0) {
		
										players[currentPlayer].purse[0] -= entries[n];
		
										players[currentPlayer].position[2]--;
		
										players[currentPlayer].position[n * 2 + 3]++;
		
										canvas.drawTip(canvas.formatText(canvas.getString(32, 1), new String[] { canvas.getString(31, n) }), null);
		
									} else canvas.drawTip(canvas.getString(33, 0), null);
									
									return;
		
								}
								
								canvas.drawTip(canvas.getString(32, 0), null);
							
							}
						
							break;
							
						default:
							
							break;
							
					}
					
				}
			
				break;
			
			default:
			
				break;
			
		}
		
	}
	
	/**
	 * Draws the board and its sprites and skips everything while loading; the HUD is drawn only
	 * when fastRepaint is off.
	 */
	final void paint(Graphics g) {
		
		if (loading) return;
		
		paintBackground(g);
		
		paintSprites(g);
		
		if (grid != null && !canvas.fastRepaint) paintHud(g);
		
	}
	
	/**
	 * Draws layer 1 images, layer 3 marks and walkers, taking rows first to last and each row from
	 * its last column to its first, so later cells cover earlier ones.
	 */
	private void paintSprites(Graphics g) {
		
		if (grid == null) return;
		
		// Pixel position of the first cell drawn; the scroll offset in [6] and [7] is added next.
		tilePixelPos(scratchRect[4] - 1, scratchRect[3], scratchRect);
		
		int x = scratchRect[0] + scratchRect[6], y = scratchRect[1] + scratchRect[7], index = 0;
		
		// Cull margins: half a tile across, and half a tile plus two font heights down, so tall
		// images near an edge still draw.
		int bw = layoutParams[10] >> 1;
		int bh = (layoutParams[11] >> 1) + canvas.font.getHeight() * 2;
		
		for (int i = scratchRect[3]; i < scratchRect[5]; i++) {
			
			int tx = x;
			int ty = y;
			
			for (int j = scratchRect[4] - 1; j >= scratchRect[2]; j--) {
				
				boolean active = false;
				
				if (tx - bw < boardRect[2] && ty - bh < boardRect[3] && tx + bw > boardRect[0] && ty + bh > boardRect[1]) {
					
					active = true;
					
					int image;
					
					// A layer 1 value v > 0 draws frame set tileMasks[0][v - 1].
					if ((image = grid[i][j] >> layoutParams[2] & masks[1]) > 0) {
						
						canvas.drawSpriteSet(g, canvas.spriteSets[tileMasks[0][image - 1]][0], tx, ty, flagBits[0], -1, boardRect);
						
					}
					
					// Layer 3 values 1..4 draw frame value - 1 of set tileMasks[0][9], from row 1
					// on cells with layer 1 at 0 and row 0 on the others.
					int owner = getCell(j, i, 3);
					
					int kind = getCell(j, i, 1);
					
					if (owner >= 1 && owner <= 4) {
					
						if (kind == 0) {
						
							canvas.drawSpriteSet(g, canvas.spriteSets[tileMasks[0][9]][1], tx, ty, owner - 1, -1, boardRect);
						
						} else {
					
							canvas.drawSpriteSet(g, canvas.spriteSets[tileMasks[0][9]][0], tx, ty, owner - 1, -1, boardRect);
						
						}
						
					}
					
				}
				
				// sprites are kept in depth order, so draw those standing on this cell
				Walker actor;
				
				// index carries on across cells, so each walker in the depth-sorted list is drawn
				// at most once. It is drawn at the first cell where its state[0] is at least j and
				// its state[1] at most i, and only when that cell lies inside the board.
				for (; index < sprites.size() && ((actor = (Walker) sprites.elementAt(index)).state[0] >= j && actor.state[1] <= i); index++) {
				
					if (active) actor.paint(g, boardRect);
					
				}
				
				// The next column is [6] to the left and [7] lower.
				tx -= layoutParams[6];
				ty += layoutParams[7];
				
			}
			
			// The next row starts [9] to the right and [8] lower than the previous one.
			x += layoutParams[9];
			y += layoutParams[8];
			
		}
		
	}
	
	/**
	 * Clears the board area to black and draws each visible cell's layer 0 image, in the same cell
	 * order as paintSprites.
	 */
	private void paintBackground(Graphics g) {
		
		if (grid == null) return;
		
		g.setColor(0);
		
		g.fillRect(boardRect[0], boardRect[1], boardRect[2] - boardRect[0], boardRect[3] - boardRect[1]);

		tilePixelPos(scratchRect[4] - 1, scratchRect[3], scratchRect);
		
		int x = scratchRect[0] + scratchRect[6], y = scratchRect[1] + scratchRect[7];
		
		int bw = layoutParams[10] >> 1;
		int bh = (layoutParams[11] >> 1) + canvas.font.getHeight() * 2;
		
		for (int i = scratchRect[3]; i < scratchRect[5]; i++) {
			
			int tx = x;
			int ty = y;
			
			for (int j = scratchRect[4] - 1; j >= scratchRect[2]; j--) {
				
				int tile;
				
				// A layer 0 value v gives tile = 2v and image tileSprites[2v - 2]; 0 draws
				// nothing, and values past the table are skipped.
				if (tx - bw < boardRect[2] && ty - bh < boardRect[3] && tx + bw > boardRect[0] && ty + bh > boardRect[1] && (tile = (grid[i][j] >> layoutParams[1] & masks[0]) * 2) > 0 && tile <= tileSprites.length) {
					
					canvas.drawSprite(g, tileSprites[tile - 2], tx, ty, boardRect, 0);
					
				}
				
				tx -= layoutParams[6];
				ty += layoutParams[7];
				
			}
			
			x += layoutParams[9];
			y += layoutParams[8];
			
		}
		
	}
	
	// start of the row of lots next to the given cell, and its direction (0 = x, 1 = y)
	private byte[] findLineAt(byte row, byte col) {
		
		byte[] out = new byte[] { row, col, 0 };
		
		byte[] p;
		
		// Only lots and buildings (kind 2..8 except 4) have a row; p[1] and p[2] give their cell.
		if ((p = getTileInfo(row, col)) != null && (p == null || p[0] >= 2 && p[0] <= 8 && p[0] != 4)) {
		
			for (byte i = 0; i < out.length - 1; i++) out[i] = p[i + 1];
			
			// Neighbours with layer 0 1..4 or 11 are lots. When one lies along x, the start walks
			// back to the lowest x: lots at x 3, 4 and 5 with the cell at 4 give start 3 and
			// direction 0.
			if (getCell(out[0] - 1, out[1], 0) >= 1 && getCell(out[0] - 1, out[1], 0) <= 4 || getCell(out[0] - 1, out[1], 0) == 11 || getCell(out[0] + 1, out[1], 0) >= 1 && getCell(out[0] + 1, out[1], 0) <= 4 || getCell(out[0] + 1, out[1], 0) == 11) {
				
				out[2] = 0;
				
				while (getCell(out[0] - 1, out[1], 0) >= 1 && getCell(out[0] - 1, out[1], 0) <= 4 || getCell(out[0] - 1, out[1], 0) == 11) out[0]--;
				
			} else if (getCell(out[0], out[1] - 1, 0) >= 1 && getCell(out[0], out[1] - 1, 0) <= 4 || getCell(out[0], out[1] - 1, 0) == 11 || getCell(out[0], out[1] + 1, 0) >= 1 && getCell(out[0], out[1] + 1, 0) <= 4 || getCell(out[0], out[1] + 1, 0) == 11) {
				
				// Otherwise the row runs along y. With no lot neighbour, the single cell is
				// returned with direction 0.
				out[2] = 1;
				
				while (getCell(out[0], out[1] - 1, 0) >= 1 && getCell(out[0], out[1] - 1, 0) <= 4 || getCell(out[0], out[1] - 1, 0) == 11) out[1]--;
				
			}
			
			return out;
			
		}
		
		return null;
		
	}

	/**
	 * Reads layer offset of cell (x, y) by shifting right by layoutParams[offset + 1] and masking;
	 * 419 with shift 5 and mask 15 gives 13. A layer with mask 0, an offset outside 0..4, or a
	 * cell off the grid reads as 0.
	 */
	final int getCell(int x, int y, int offset) {
		
		if (offset >= 0 && offset <= 4) {
		
			int mask;
			
			if ((mask = masks[offset]) == 0) return 0;
			
			byte shift = layoutParams[offset + 1];
	
			if (x >= 0 && y >= 0 && y < grid.length && x < grid[y].length) return grid[y][x] >> shift & mask;
			
			return 0;
			
		}
		
		return 0;
		
	}
	
	/**
	 * Random value 0..n inclusive for n > 0, so n = 5 gives 0..5; for n <= 0 the value is returned
	 * unreduced.
	 */
	protected final int randomUpTo(int n) {
		
		int k = Math.abs(random.nextInt());

		if (n > 0) k %= n + 1;
		
		return k;
		
	}
	
	/**
	 * Reads entry r of a level's stored board, or writes p there when action is set. c below 0
	 * means the current level, taken from flag byte 2. A level not yet visited, or r out of range,
	 * reads as 7; a write returns 0.
	 */
	final byte tileAt(int c, int r, int p, boolean action) {
		
		if (c < 0) c = flagBit(2, 0, false);
		
		byte[] d;
		
		if ((d = storedBoards[c]) == null) return 7;
		
		if (r >= 0 && r < d.length) {
		
			if (d == null) return 0;
			
			if (action) {
				
				d[r] = (byte) p;
				
				return 0;
				
			}
			
			return d[r];
			
		}
		
		return 7;
		
	}
	
	// indices below 4 are byte fields of flagBits[1], the others short fields of flagBits[2]
	final int flagBit(int index, int val, boolean action) {
		
		// A write clears the field and ORs val in, so val must fit the field: writing 3 to index 1
		// clears bits 8..15 and sets 768. Java takes shift distances mod 32, so index 4 uses bits
		// 0..15 of flagBits[2] and index 5 bits 16..31.
		int out = 0;
		
		if (action) {
			
			if (index < 4) {
				
				int shift = index * 8;
			
				flagBits[1] &= ~(255 << shift);
				flagBits[1] |= val << shift;
				
			} else {
				
				int shift = index * 16;
			
				flagBits[2] &= ~(65535 << shift);
				flagBits[2] |= val << shift;
				
			}
			
		} else if (index < 4) out = flagBits[1] >> index * 8 & 0xff;
		
		else out = flagBits[2] >> index * 16 & 0xffff;

		return out;
		
	}
	
	/**
	 * Pixel centre of cell (index, index2) before scrolling: x = [6] * index + [9] * index2 and y
	 * = [8] * index2 + [7] * (scratchRect[10] - index - 1), each plus half a tile, with a further
	 * half width for layout type 5. The result goes into data, or into scratchRect when data is
	 * null, and data is returned.
	 */
	final short[] tilePixelPos(int index, int index2, short[] data) {
		
		if (data == null) data = scratchRect;
		
		data[0] = (short) (layoutParams[6] * index + layoutParams[9] * index2);
		data[1] = (short) (layoutParams[8] * index2 + layoutParams[7] * (scratchRect[10] - index - 1));
		
		if (layoutParams[0] == 5) data[0] += layoutParams[10] >> 1;
		
		data[0] += layoutParams[10] >> 1;
		data[1] += layoutParams[11] >> 1;
		
		return data;
		
	}
	
	/**
	 * Returns the numbers of the items the player holds at least one of, in ascending order, or
	 * null when there are none.
	 */
	public final byte[] ownedItems(byte player) {
		
		byte[] out = null;
		
		byte total = 0;
		
		for (byte i = 0; i < players[player].items.length; i++) if (players[player].items[i] > 0) total++;
		
		if (total > 0) {
			
			out = new byte[total];
			
			byte index = 0;
			
			for (byte i = 0; i < players[player].items.length; i++) {
				
				if (players[player].items[i] > 0) {
					
					out[index] = i;
					
					index++;
					
				}
				
			}
			
			return out;
			
		}
		
		return out;
		
	}
	
	// inserts a visible sprite into the draw list, sorted by depth
	private boolean addSprite(Walker w) {
		
		// Walkers off the board area are left out and give false; isOnScreen also switches their
		// animation. With depths 1, 3, 5, 9, a new 4 narrows the search to 3 and 5 and goes in
		// after 3, giving 1, 3, 4, 5, 9.
		if (!isOnScreen(w, boardRect)) return false;
		
		if (sprites.size() == 0) sprites.addElement(w); else {
			
			int depth = w.depth(layoutParams[0]);
			
			int min = 0;
			int max = sprites.size() - 1;
			int index = (min + max) / 2;
			
			// A sprite equal to the first goes in front, and one at or above the last is appended.
			// Otherwise a binary search puts it after the nearest lower or equal depth.
			if (depth <= ((Walker) sprites.elementAt(0)).depth(layoutParams[0])) sprites.insertElementAt(w, 0); else {

				if (depth < ((Walker) sprites.elementAt(max)).depth(layoutParams[0])) {
					
					while (max - min > 1) {

						int other = ((Walker) sprites.elementAt(index)).depth(layoutParams[0]);
	
						if (depth == other) {
	
							// An equal depth found by the search goes in after that entry.
							min = index;
	
							break;
			
						}
						
						if (depth > other) min = index; else max = index;
	
						index = (min + max) / 2;
	
					}
					
					sprites.insertElementAt(w, min + 1);
					
					return true;
					
				}
				
				sprites.insertElementAt(w, max + 1);
				
			}
			
		}
		
		return true;
		
	}
	
	/**
	 * True when layer 0 of the cell holds 8..10.
	 */
	public final boolean isSpecialTile(byte row, byte col) {
		
		byte id;
		
		if ((id = (byte) getCell(row, col, 0)) >= 8 && id <= 10) return true;
		
		return false;
		
	}
	
	/**
	 * Returns false as soon as the current player could step with one of the headings rotate gives
	 * for times 0..2 (both sides and straight on), and true when none works. The reverse heading
	 * is never tried, and the heading is restored either way.
	 */
	public final boolean tryAllRotations(byte row, byte col) {
		
		byte old = players[currentPlayer].state[2];
		
		for (byte k = 0; k <= 2; k++) {
							
			players[currentPlayer].state[2] = rotate(old, k);
						
			if (canPlaceAt(row, col)) {
							
				players[currentPlayer].state[2] = old;
							
				return false;
							
			}
			
		}
				
		players[currentPlayer].state[2] = old;
						
		return true;
		
	}
	
	protected final boolean isLocked() {
		
		return false;
		
	}
	
	/**
	 * Decides whether a walker shows within rect and records changes in its dirty flag. Without
	 * frames, its cell is tested against the visible range widened by one cell. With frames, the
	 * bounds of its current frame (animation state[7], frame state[6] held to the last one) are
	 * offset by the scroll and tested; state[7] below 0 is never visible.
	 */
	final boolean isOnScreen(Walker actor, short[] rect) {
		
		boolean out;
		
		if (out = actor.state[7] >= 0 || actor.frames == null) {
			
			if (actor.frames == null) {
			
				out = actor.state[0] >= scratchRect[2] - 1 && actor.state[0] < scratchRect[4] + 1 && actor.state[1] >= scratchRect[3] - 1 && actor.state[1] < scratchRect[5] + 1;
				
			} else {
			
				short[] s = new short[] { 0, 0, 0, 0 };
				
				int x = actor.position[0] + scratchRect[6];
				int y = actor.position[1] + scratchRect[7];
						
				int[] n = actor.frames[actor.state[7]];
				
				int f = Math.min(actor.state[6], n.length - 1);
				
				canvas.computeBounds(x, y, n[f], s, -1);
				
				out = MahjongCanvas.intersects(rect, s);
				
			}
			
		}
		
		if (actor.dirty != out) {
		
			// On a change, walkers whose animation is above 0 get walk(5, 0) on appearing and
			// walk(12, 0) on leaving.
			if (actor.state[7] > 0) {
				
				if (out) actor.walk(5, 0);
				else actor.walk(12, 0);
				
			}
			
			actor.dirty = out;
		
		}
		
		return out;
		
	}
	
	final boolean loadGame(boolean confirm) {
	
		// Returns true without loading when the player declines. Otherwise the result is true only
		// when a record was read through to the end; read errors are swallowed and give false.
		if (confirm && !canvas.confirmed(canvas.getString(6, -1))) return true;
		
		canvas.clearState(this);

		boolean out = false;
		
		try {
			
			// paint draws nothing until newGame or processTurn clears this.
			loading = true;
			
			RecordStore saveData = RecordStore.openRecordStore(recordName, true);
			
			int i = 1;
			
			while (i < saveData.getNextRecordID()) {
				
				byte[] d;
				
				if (saveData.getRecordSize(i) <= 0 || (d = saveData.getRecord(i)) == null) {
					
					i++;
					
					continue;
					
				}
			
				ByteArrayInputStream in = new ByteArrayInputStream(d, 0, d.length);
				DataInputStream dis = new DataInputStream(in);
				
				try {
					
					saveFlag = dis.readBoolean();
					
					// flagBits comes first, so flag byte 2 names the saved level for startGame
					// below.
					flagBits = (int[]) canvas.readArray(dis, 0, 1);
				
					for (int j = 0; j < storedBoards.length; j++) {
						
						byte len;
						
						// Length 0 marks a level never visited. The length is read as a signed
						// byte, so a board must stay under 128 entries.
						if ((len = dis.readByte()) == 0) storedBoards[j] = null;
						else {
							
							storedBoards[j] = new byte[len];
							
							dis.read(storedBoards[j]);
							
						}
						
					}
					
					flagWords = (int[]) canvas.readArray(dis, 0, 1);
							
					// startGame rebuilds the level and newGame(false) resets players and date; the
					// values read next then overwrite both, so grid must have the size that was
					// saved.
					if (startGame(flagBit(2, 0, false), -1, -1, 0)) {
						
						newGame(false);
					
						for (byte j = 0; j < players.length; j++) players[j].load(dis);
						
						for (byte j = 0; j < grid.length; j++) {
						
							for (byte k = 0; k < grid[j].length; k++) grid[j][k] = dis.readInt();
							
						}
							
						multiplier = dis.readInt();
						
						aliveCount = dis.readByte();
						
						currentPlayer = dis.readByte();
						lastPlayer = dis.readByte();
						
						selectedTile = dis.readByte();
						dealer = dis.readByte();
						newTurn = dis.readBoolean();
							
						for (short j = 0; j < tileOrder.length; j++) tileOrder[j] = dis.readByte();
							
						for (byte j = 0; j < deckRange.length; j++) deckRange[j] = dis.readShort();
							
						month = dis.readByte();
						day = dis.readByte();
							
						updateDateText();

						turnSkipped = dis.readBoolean();
						
						scrollTo(players[currentPlayer].state[0], players[currentPlayer].state[1], true, true);
							
						// Phase 3 makes processTurn animate the level in and go straight to phase
						// 4.
						flagBit(0, 3, true);
							
						out = true;
						
						fresh = false;
						
					}
					
				} catch (Exception e) { }
				
				dis.close();
							
				// Only the first record holding data is read.
				break;
						
			}
					
			saveData.closeRecordStore();
					
			return out;
					
		} catch (Exception e) { }
		
		return out;
		
	}
	
	/**
	 * Loads level index and builds a walker for each cell with layer 2 or layer 3 set. A first
	 * visit creates the stored board (actionTable.length + 1 entries of 1) and sets phase 2, so
	 * processTurn runs events 0 and 1; a revisit sets phase 1. Returns false and shows a tip when
	 * the level cannot be loaded.
	 */
	private boolean startGame(int index, int n, int offset, int offset2) {
		
		if (!canvas.loadLevel(index, this, true)) {
			
			canvas.drawTip(canvas.formatText(canvas.strings[9], new String[] { "" + index }), null);

			return false;
			
		}
		
		flagBit(2, index, true);
		
		// Clears both timer fields of flagBits[2].
		flagBits[2] = 0;
		
		activeSprites.removeAllElements();
					
		if (storedBoards[index] == null) {
			
			storedBoards[index] = new byte[actionTable.length + 1];
				
			for (int i = 0; i < storedBoards[index].length; i++) storedBoards[index][i] = 1;
			
			flagBit(0, 2, true);
			
		} else flagBit(0, 1, true);
		
		for (int i = 0; i < grid.length; i++) {
						
			for (int j = 0; j < grid[i].length; j++) {
						
				int itemA = grid[i][j] >> layoutParams[3] & masks[2];
				int itemB = grid[i][j] >> layoutParams[4] & masks[3];
				
				if (itemA > 0 || itemB > 0) {
					
					Walker s = new Walker(this, 0, 0, (byte) -1);
					
					int base = 0;
					
					int[][] frames = null;
					
					if (itemA > 0) {
						
						// Layer 2 value v picks sprite set tileMasks[1][v - 1]; with layer 2 at 0
						// the walker has no frames.
						byte setIndex = tileMasks[1][itemA - 1];
						
						base = canvas.spriteSetIds[setIndex];
						frames = canvas.spriteSets[setIndex];
							
					}
					
					s.place(j, i, frames, base, itemB, storedBoards[index]);
					
					activeSprites.addElement(s);
					
				}
			
			}
				
		}
		
		return true;
		
	}
	
	// neighbouring cell in the given direction (-1: the current player's heading), clamped to the grid
	public final byte[] stepFrom(byte row, byte col, byte dir) {
		
		byte[] out = new byte[] { row, col };
		
		switch (dir) {
		
			case -1:
				
				switch (players[currentPlayer].state[2]) {
				
					case 0: out[0]--; break;
					case 1: out[0]++; break;
					case 2: out[1]--; break;
					case 3: out[1]++; break;
					default: break;
					
				}
				
				break;
				
			case 0: out[0]--; break;
			case 1: out[0]++; break;
			case 2: out[1]--; break;
			case 3: out[1]++; break;
			default: break;
			
		}
		
		// Clamping turns a step off the edge into the start cell, which callers detect by
		// comparing with the input. out[0] is held to the grid width and out[1] to its height.
		if (out[0] < 0) out[0] = 0;
		
		if (out[0] >= grid[0].length) out[0] = (byte) (grid[0].length - 1);
		
		if (out[1] < 0) out[1] = 0;
		
		if (out[1] >= (byte) grid.length) out[1] = (byte) (grid.length - 1);
		
		return out;
		
	}
	
	/**
	 * Moves two or three hand tiles, plus the claimed tile, into the first free meld slot. Two
	 * equal tiles make a set counted in tiles[0][1], two different ones a chow in tiles[0][2], and
	 * three make four of a kind, which closes claimOpen. indices must be ascending, and the meld
	 * row needs room after the slot.
	 */
	public final boolean claimMeld(byte player, byte[] indices, byte tile) {
		
		if (indices != null && (indices.length == 2 || indices.length == 3)) {
			
			for (byte k = 0; k < players[player].melds.length; k++) {
				
				if (players[player].melds[k] == -1) {
					
					if (players[player].hand[indices[0]] == players[player].hand[indices[1]]) {
						
						players[player].tiles[0][1]++;
						players[player].tileCounts[1][2]++;
						
					} else {
						
						players[player].tiles[0][2]++;
						players[player].tileCounts[1][1]++;
						
					}
					
					for (byte m = 0; m <= indices.length; m++) {
						
						if (m < indices.length) players[player].melds[k + m] = players[player].hand[indices[m]];
						else players[player].melds[k + m] = tile;
						
					}
					
					if (indices.length == 3) {
						
						claimOpen = false;
						
						boardDirty = true;
						
					}
					
					for (byte m = 0; m < indices.length; m++) {
						
						// Each removal shifts the later tiles left by one, so the m-th index is
						// lowered by m; indices {3, 4} both clear slot 3.
						players[player].hand[indices[m] - m] = -1;
						
						shiftTiles(player, (byte) (indices[m] - m));
						
					}
					
					// take the claimed tile off the discarding player's pile
					for (byte m = (byte) (players[lastPlayer].discards.length - 1); m >= 0; m--) {
						
						if (players[lastPlayer].discards[m] == selectedTile) {
							
							players[lastPlayer].discards[m] = -1;
							
							break;
							
						}
						
					}
					
					return true;
					
				}
				
			}
			
			return false;
			
		}
		
		return false;
		
	}
	
	/**
	 * Moves the four tiles at indices, as findQuads returns them, into the first free meld slot
	 * and counts four of a kind. Returns false when indices is not four long or no slot is free.
	 */
	public final boolean declareQuad(byte player, byte[] indices) {
		
		if (indices != null && indices.length == 4) {
			
			for (byte k = 0; k < players[player].melds.length; k++) {
				
				if (players[player].melds[k] == -1) {
					
					for (byte m = 0; m < indices.length; m++) players[player].melds[k + m] = players[player].hand[indices[m]];
					
					for (byte m = 0; m < indices.length; m++) {
						
						// The hand's last slot holds the drawn tile and is cleared without a
						// shift, since shiftTiles leaves that slot in place.
						if (indices[m] == players[player].hand.length - 1) {
							
							players[player].hand[players[player].hand.length - 1] = -1;
							
						} else {
							
							players[player].hand[indices[m] - m] = -1;
							
							shiftTiles(player, (byte) (indices[m] - m));
							
						}
						
					}
					
					boardDirty = true;
					
					players[player].tiles[0][1]++;
					players[player].tileCounts[1][3]++;
					
					return true;
					
				}
				
			}
			
			return false;
			
		}
		
		return false;
		
	}
	
	/**
	 * Splits a tile value. Below 27 it gives {value % 3, value / 3}, so 14 gives {2, 4}; 27..33
	 * give {3, value - 27}, so 30 gives {3, 3}; anything else gives {-1, -1}.
	 */
	public final byte[] decodeTile(byte tile) {
		
		byte[] out = new byte[2];
		
		out[1] = -1;
		out[0] = -1;
		
		if (tile >= 0 && tile < boardSize && tile >= 0 && tile < boardSize / 4) {
			
			if (tile < 27) {
				
				out[0] = (byte) (tile % 3);
				out[1] = (byte) (tile / 3);
				
			} else {
				
				out[0] = 3;
				out[1] = (byte) (tile - 27);
				
			}
			
		}
		
		return out;
		
	}
	
	/**
	 * Sort key that groups tiles by value % 3 first: rank + 9 * suit, so 14 gives 4 + 18 = 22.
	 * Values 27..33 keep their own value and sort after all of 0..26; invalid values give -1,
	 * which sorting treats as an empty slot.
	 */
	private byte tileRank(byte i) {
		
		byte v = -1;
		
		if (i >= 0 && i < boardSize / 4) {
				
			if (i >= 27) v = i;
			
			else v = (byte) (i / 3 + i % 3 * 9);
				
		}
		
		return v;
		
	}
	
	/**
	 * For suit tile i, returns the value pairs that complete a run of three with it; a step of 3
	 * stays within the suit. Rank 0 (values 0..2) and rank 8 (24..26) have one pair, ranks 1 and 7
	 * two, and the others three; 22 gives {16, 19} and {19, 25}. Values of 27 and up give null.
	 */
	private byte[][] getTileGroups(byte i) {
		
		byte[][] groups = null;
		
		if (i >= 0 && i < 27) {

			switch (i) {
	
				case 0:
				case 1:
				case 2:
	
					groups = new byte[1][2];
	
					groups[0][0] = (byte) (i + 3);  groups[0][1] = (byte) (i + 6);
	
					break;
	
				case 3:
				case 4:
				case 5:
	
					groups = new byte[2][2];
	
					groups[0][0] = (byte) (i - 3);  groups[0][1] = (byte) (i + 3);
					groups[1][0] = (byte) (i + 3);  groups[1][1] = (byte) (i + 6);
	
					break;
	
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
	
					groups = new byte[3][2];
	
					groups[0][0] = (byte) (i - 6);  groups[0][1] = (byte) (i - 3);
					groups[1][0] = (byte) (i - 3);  groups[1][1] = (byte) (i + 3);
					groups[2][0] = (byte) (i + 3);  groups[2][1] = (byte) (i + 6);
	
					break;
	
				case 21:
				case 22:
				case 23:
	
					groups = new byte[2][2];
	
					groups[0][0] = (byte) (i - 6);  groups[0][1] = (byte) (i - 3);
					groups[1][0] = (byte) (i - 3);  groups[1][1] = (byte) (i + 3);
	
					break;
	
				case 24:
				case 25:
				case 26:
	
					groups = new byte[1][2];
	
					groups[0][0] = (byte) (i - 6);  groups[0][1] = (byte) (i - 3);
					
					break;
					
				default:
					
					break;
			
			}
			
		}
		
		return groups;
				
	}
	
	/**
	 * Starts a deal. It clears layer 3 over the visible range, reshuffles the wall, deals
	 * hand.length - 1 tiles to each ready player in turns, then gives the dealer one more.
	 */
	public final void newDeal() {
		
		for (int i = scratchRect[3]; i < scratchRect[5]; i++) {
			
			for (int j = scratchRect[4] - 1; j >= scratchRect[2]; j--) setGridCell(j, i, 3, 0);
			
		}
		
		selectedTile = -1;
		
		handsRevealed = false;
		
		newTurn = true;
		
		boardDirty = false;
		
		deckRange[0] = 0;
		deckRange[1] = (short) (boardSize - 1);
		
		boolean[] done = new boolean[boardSize];
		
		for (short i = 0; i < boardSize; i++) done[i] = false;
		
		// shuffle: each tile value appears four times
		for (short i = 0; i < boardSize; i++) {
			
			short position;
			
			// Draws again until an unused wall position comes up, so each of the 136 positions is
			// taken once.
			for (position = (short) ((random.nextInt() >>> 1) % boardSize); done[position]; position = (short) ((random.nextInt() >>> 1) % boardSize)) { }
			
			done[position] = true;
		
			// Reduces the position mod 34, so 100 becomes 32 and every value 0..33 appears exactly
			// four times.
			for (; position >= boardSize / 4; position -= boardSize / 4) { }
		
			tileOrder[i] = (byte) position;
		
		}
		
		for (byte i = 0; i < players.length; i++) players[i].clear();
		
		for (byte i = 0; i < players[0].hand.length - 1; i++) {
		
			for (byte j = 0; j < players.length; j++) {
				
				if (players[j].ready[0]) {
		
					// Each tile arrives in the last slot, and sortTiles moves it into order before
					// the next one.
					dealTile(j, true);
				
					sortTiles(j);
				
				}
				
			}
			
		}
		
		dealTile(dealer, true);
		
		sortTiles(dealer);
		
	}
	
	/**
	 * Shows text 53,0, then starts a new deal with player as dealer.
	 */
	public final void showNextTurn(byte player) {
		
		canvas.inputEnabled = true;
		
		canvas.drawTip(canvas.getString(53, 0), null);
	
		if (currentPlayer != 0) canvas.inputEnabled = false;
		
		setStartPlayer(player);
		
	}
	
	/**
	 * Moves hand[index] onto the first free slot of the player's discard row (discards) and counts it
	 * in extras[1]. selectedTile is set even when the chosen slot is empty or the row is full, and
	 * false is returned in those cases.
	 */
	public final boolean takeFromDeck(byte player, byte index) {
		
		selectedTile = players[player].hand[index];
		
		if (selectedTile >= 0 && selectedTile < boardSize / 4) {
		
			for (byte k = 0; k < players[player].discards.length; k++) {
						
				if (players[player].discards[k] == -1) {
						
					// extras[1] counts the player's discards.
					players[player].extras[1]++;
							
					players[player].discards[k] = selectedTile;
							
					players[player].hand[index] = -1;
							
					shiftTiles(player, index);
							
					return true;
					
				}
						
			}
			
			return false;
			
		}
		
		return false;
		
	}
	
	/**
	 * Takes the next wall tile into the hand's last slot, from the front when fromBottom is set
	 * and from the back otherwise. Nothing is dealt once only one tile remains between the two
	 * ends. A full discard row (discards) ends the deal and starts a new one.
	 */
	public final void dealTile(byte player, boolean fromBottom) {
		
		if (deckRange[1] - deckRange[0] > 0) {
		
			for (byte j = 0; j < blinkFlags.length; j++) blinkFlags[j] = !blinkFlags[j];
			
			// The cursor moves to the last slot, where the drawn tile arrives.
			canvas.cursor = (byte) (players[currentPlayer].hand.length - 1);
			
			canvas.tileGroup = 2;
			
			short position;
			
			if (fromBottom) {
				
				position = deckRange[0];
				deckRange[0]++;
				
			} else {
				
				position = deckRange[1];
				deckRange[1]--;
				
			}
			
			// extras[0] counts the player's draws.
			players[player].extras[0]++;
			
			players[player].hand[players[player].hand.length - 1] = tileOrder[position];
			
			if (players[player].discards[players[player].discards.length - 1] >= 0 && players[player].discards[players[player].discards.length - 1] < boardSize / 4) showNextTurn(player);
			
			return;
			
		}
		
	}
	
	/**
	 * Closes the gap at offset but keeps the last slot, which holds a drawn tile, where it is: [a,
	 * b, X, c, d, e] with offset 2 becomes [a, b, c, d, -1, e]. Nothing changes when offset is the
	 * last slot.
	 */
	private void shiftTiles(byte player, byte offset) {
		
		if (offset < players[player].hand.length - 1) {
		
			for (byte m = offset; m < players[player].hand.length - 1; m++) players[player].hand[m] = players[player].hand[m + 1];
				
			players[player].hand[players[player].hand.length - 1] = players[player].hand[players[player].hand.length - 2];
				
			players[player].hand[players[player].hand.length - 2] = -1;
			
			return;
			
		}
		
	}
	
	/**
	 * Makes player the dealer, deals afresh and opens that player's hand.
	 */
	public final void setStartPlayer(byte player) {
		
		dealer = player;
		
		newDeal();
		
		switchPlayer(dealer);
		
	}
	
	/**
	 * Inserts id into data at its tileRank place, before the first higher rank or the first empty
	 * slot, and returns the same array. The last entry is dropped to make room; with id below 0
	 * the last entry itself is taken, so it is simply moved into order. An invalid id, or no place
	 * found, leaves data unchanged.
	 */
	public final byte[] insertSorted(byte[] data, byte id) {
		
		if (id < 0) id = data[data.length - 1];
		
		byte v;
		
		if ((v = tileRank(id)) >= 0 && v < boardSize / 4) {
		
			byte index = 0;
			
			while (true) {
				
				if (index >= data.length) return data;
				
				byte p;
				
				if ((p = tileRank(data[index])) == -1 || p >= 0 && p < boardSize / 4 && v < p) break;
				
				index++;
				
			}
			
			for (byte i = (byte) (data.length - 1); i > index; i--) data[i] = data[i - 1];
			
			data[index] = id;
			
			return data;
			
		}
		
		return data;
		
	}
	
	// moves the last tile of the hand to its sorted place
	public final void sortTiles(byte player) {
		
		byte v;
			
		if ((v = tileRank(players[player].hand[players[player].hand.length - 1])) >= 0 && v < boardSize / 4) {
			
			byte index = 0;
				
			while (true) {
					
				if (index >= players[player].hand.length) return;
				
				byte p;
					
				// Stops before the first higher rank or empty slot, so the moved tile goes after
				// any equal ones.
				if ((p = tileRank(players[player].hand[index])) == -1 || p >= 0 && p < boardSize / 4 && v < p) break;
				
				index++;
				
			}
			
			byte tempTile = players[player].hand[players[player].hand.length - 1];
				
			for (byte i = (byte) (players[player].hand.length - 1); i > index; i--) players[player].hand[i] = players[player].hand[i - 1];
				
			players[player].hand[index] = tempTile;
				
			return;
			
		}
		
	}
	
	/**
	 * Resets for a new game: players, and a random date with month 1..12 and day 1..30. Player 0
	 * starts and deals. loadFirstLevel also clears the stored boards and flags, loads level 0 and
	 * runs the start-up script; without it (a load) the saved ones stay.
	 */
	final boolean newGame(boolean loadFirstLevel) {
		
		if (loadFirstLevel) {
		
			for (int i = 0; i < storedBoards.length; i++) storedBoards[i] = null;
			
			for (int i = 0; i < flagWords.length; i++) flagWords[i] = 0;
			
			for (int i = 0; i < flagBits.length; i++) flagBits[i] = 0;
			
			canvas.loadLevel(0, this, true);
			
		}
		
		loading = false;
		
		fresh = false;
		
		multiplier = 1;
		
		canvas.inputEnabled = true;
		
		canvas.fastRepaint = false;
		
		currentPlayer = 0;
		
		dealer = currentPlayer;
		
		canvas.handMode = false;
		
		// nextInt shifted right by one is never negative, so these give month 1..12 and day 1..30.
		month = (byte) ((random.nextInt() >>> 1) % 12 + 1);
		
		day = (byte) ((random.nextInt() >>> 1) % 30 + 1);
		
		updateDateText();
		
		animFrame = 0;
		
		phase = 0;
		
		selectedTile = -1;
		
		diceRolling = false;
		
		canvas.menuOpen = true;
		
		reloadPending = false;
		
		for (byte i = 0; i < messageShown.length; i++) messageShown[i] = false;
		
		faceIndex = (byte) ((random.nextInt() >>> 1) % 6);
		
		for (byte i = 0; i < players.length; i++) {
			
			players[i].spawn(i);
			
			byte image = tileMasks[1][i];
			
			// Each player is placed with sprite set tileMasks[1][i] and joins activeSprites.
			players[i].place(players[i].state[0], players[i].state[1], canvas.spriteSets[image], canvas.spriteSetIds[image], image, null);
			
			activeSprites.addElement(players[i]);
			
		}
		
		newDeal();
		
		scrollTo(players[currentPlayer].state[0], players[currentPlayer].state[1], true, true);
		
		updateMultiplier();
		
		if (loadFirstLevel) runScripts(0, false);
		
		// Phase 4 sends processTurn straight into normal play.
		flagBit(0, 4, true);
		
		return true;
		
	}
	
	/**
	 * Draws two bars and their contents: the date and the current player's status text on the top
	 * bar, and the multiplier, die face, player label and cash on the bottom one.
	 */
	private void paintHud(Graphics g) {
		
		for (byte i = 0; i < 2; i++) {
			
			byte height = (byte) (canvas.font.getHeight() * 2);
			
			// Bar 0 sits at the top and bar 1 at the bottom; each is two font heights tall.
			short top = (short) (i * (MahjongCanvas.screenHeight - height));
			
			g.setClip(0, top, MahjongCanvas.screenWidth, height);
			
			g.setColor(0, 56, 153);
			
			g.fillRect(0, top, MahjongCanvas.screenWidth, height);
			
			for (byte k = 0; k < 4; k++) {
				
				canvas.drawSpriteSet(g, canvas.spriteSets[tileMasks[0][12]][0], k * 60, top == 0 ? height : top, 0, -1, viewport);
				
			}
			
		}
		
		String mult = String.valueOf(multiplier);
		
		String pad = "";
		
		// The multiplier is padded to two digits, so 7 shows as 07.
		for (byte i = 0; i < 2 - mult.length(); i++) pad = pad + "0";
		
		String digits = pad + mult;
		
		for (byte i = 0; i < digits.length(); i++) {
			
			canvas.drawSpriteSet(g, canvas.spriteSets[tileMasks[0][11]][0], (short) (5 + i * 6), MahjongCanvas.screenHeight - canvas.font.getHeight(), digits.charAt(i) + 2, -1, viewport);
			
		}
		
		g.setColor(16777215);
		
		// Anchor 20 is TOP|LEFT, 24 TOP|RIGHT and 36 BOTTOM|LEFT in the lcdui Graphics constants.
		g.drawString(canvas.getString(12, 14) + monthText + canvas.getString(12, 15) + roundText, 5, canvas.font.getHeight() / 4, 20);
		
		// The status text turns red while a status kind is set.
		if (players[currentPlayer].state[4] > 0) g.setColor(16711680);
		
		g.drawString(canvas.getString(10, players[currentPlayer].state[4]), MahjongCanvas.screenWidth - 5, canvas.font.getHeight() / 4, 24);
		
		// The face changes on every paint while idle and is held during a roll.
		if (!turnSkipped && !diceRolling && animFrame == 0) faceIndex = (byte) ((random.nextInt() >>> 1) % 6);
		
		canvas.drawSpriteSet(g, canvas.spriteSets[tileMasks[0][10]][0], 22, MahjongCanvas.screenHeight - canvas.font.getHeight(), faceIndex, -1, viewport);
		
		g.setColor(16777215);
		
		g.drawString(canvas.getString(11, players[currentPlayer].state[5]), 30, MahjongCanvas.screenHeight - canvas.font.getHeight() / 2, 36);
		
		String money = String.valueOf(players[currentPlayer].purse[0]);
		
		pad = "";
		
		// Cash is padded to seven digits and drawn from the rightmost digit leftward, 6 pixels
		// apart.
		for (byte i = 0; i < 7 - money.length(); i++) pad = pad + "0";
		
		String cash = pad + money;
		
		short right = (short) (MahjongCanvas.screenWidth - 15);
		
		for (byte i = 6; i >= 0; i--) {
			
			short px = (short) (right - (6 - i) * 6);
			
			canvas.drawSpriteSet(g, canvas.spriteSets[tileMasks[0][11]][0], px, MahjongCanvas.screenHeight - canvas.font.getHeight(), cash.charAt(i) + 2, -1, viewport);
			
			if (i == 0) canvas.drawSpriteSet(g, canvas.spriteSets[tileMasks[0][13]][0], px - 12, MahjongCanvas.screenHeight - canvas.font.getHeight(), 0, -1, viewport);
			
		}
		
	}
	
	/**
	 * Draws the message boxes that are shown, but only when no menu is open: slot 0 at the left
	 * edge and slot 1 at the right, each 5/2 font heights wide, just above the bottom.
	 */
	public final void drawOverlay(Graphics g) {
		
		if (!canvas.menuOpen) {
			
			byte height = (byte) (canvas.font.getHeight() * 4 / 3);
			
			short top = (short) (MahjongCanvas.screenHeight - height - 2);
			
			short width = (short) (byte) (canvas.font.getHeight() * 5 / 2);
			
			short textY = (short) (top + canvas.font.getHeight() / 4);
			
			g.setClip(0, top, MahjongCanvas.screenWidth, height);
			
			for (byte i = 0; i < messageShown.length; i++) {
				
				if (messageShown[i]) {
					
					short left = (short) (i * (MahjongCanvas.screenWidth - width - 1));
					
					g.setColor(14546333);
					g.fillRect(left, top, width, height);
					
					g.setColor(49, 16, 0);
					g.drawRect(left, top, width, height);
					
					short center = (short) (left + width / 2);
					
					g.setColor(16777215);
					// White text one pixel down and right, under the grey text, gives a shadow;
					// anchor 17 is TOP|HCENTER.
					g.drawString(messages[i], center + 1, textY + 1, 17);
					
					g.setColor(4144959);
					g.drawString(messages[i], center, textY, 17);
					
				}
				
			}
			
			return;
			
		}
		
	}
	
	/**
	 * Alternates on turnSkipped, which flips at the end of every call that gets past the first
	 * check. When it is false the die is rolled and pauseTicks set; when it is true the turn is
	 * passed on. A skip status (state[3] > 0 with state[4] == 1) forces the pass. Nothing happens
	 * in hand view or while steps remain.
	 */
	public final void runTurn(int roll) {
		
		if (!canvas.handMode && pauseTicks <= 0) {
			
			if (players[currentPlayer].state[3] > 0 && players[currentPlayer].state[4] == 1) turnSkipped = true;
			
			if (turnSkipped) {
				
				// The next player starts with no cell pending.
				pendingAction = null;
				
				currentPlayer++;
				
				if (currentPlayer >= players.length) currentPlayer = 0;
				
				while (!players[currentPlayer].ready[0]) {
					
					currentPlayer++;
					
					if (currentPlayer >= players.length) currentPlayer = 0;
					
				}
				
				scrollTo(players[currentPlayer].state[0], players[currentPlayer].state[1], true, true);
				
				checkBankruptcy(currentPlayer);
				
				diceRolling = false;
				
				actionState[0] = 0;
				actionState[1] = 0;
				
				scrollTo(players[currentPlayer].state[0], players[currentPlayer].state[1], true, true);
				
				// With a game running, looks for a player who can use selectedTile. It starts with
				// the next player and checks at most aliveCount - 1 players, a win before a pair
				// or triple.
				if (!fresh) {
					
					byte first = currentPlayer;
					
					updateAliveCount();
					
					// look for another player who can claim the last discard
					byte tries = 0;
					
					while (true) {
						
						if (tries >= aliveCount - 1) {
							
							// Nobody can claim, so the turn stays with the next ready player.
							currentPlayer = first;
							
							break;
							
						}
						
						byte[] pair = findPair(currentPlayer, selectedTile);
						
						byte[] triple = findTriple(currentPlayer, selectedTile);
						
						if (hasWin(currentPlayer)) {
							
							// A player who can win or claim takes the turn, with actionState {2,
							// 0}; player 0 gets the hand view, and a computer player gets input
							// switched off.
							actionState[0] = 2;
							actionState[1] = 0;
							
							if (currentPlayer == 0) {
								
								switchPlayer(currentPlayer);
								
								return;
								
							}
							
							canvas.inputEnabled = false;
							
							return;
							
						}
						
						if (pair == null && triple == null) {
							
							currentPlayer++;
							
							if (currentPlayer >= players.length) currentPlayer = 0;
							
							while (!players[currentPlayer].ready[0]) {
								
								currentPlayer++;
								
								if (currentPlayer >= players.length) currentPlayer = 0;
								
							}
							
							tries++;
							
							continue;
							
						}
						
						actionState[0] = 2;
						actionState[1] = 0;
						
						if (currentPlayer == 0) {
							
							switchPlayer(currentPlayer);
							
							return;
							
						}
						
						canvas.inputEnabled = false;
						
						return;
						
					}
					
				}
				
				// Coming back round to player 0 closes the round.
				if (currentPlayer == 0) {
					
					nextRound();
					
					canvas.inputEnabled = true;
					
				} else canvas.inputEnabled = false;
				
			} else {
				
				// state[4] == 2 limits the move to one step. After a reroll item, the roll passed
				// in is replayed instead of drawing a new face; either move uses the reroll up.
				if (players[currentPlayer].state[4] == 2) faceIndex = 0;
				
				else if (reloadPending) {
					
					faceIndex = (byte) (roll - 49);
					
				} else faceIndex = (byte) ((random.nextInt() >>> 1) % 6);
				
				reloadPending = false;
				
				// Faces 0..5 give 1..6 steps; a replayed roll of 52 gives face 3 and 4 steps.
				pauseTicks = (byte) (faceIndex + 1);
				
				diceRolling = true;
				
			}
			
			turnSkipped = !turnSkipped;
			
		}
		
		canvas.resetInput();
		
	}
	
	/**
	 * Writes kind + 1 into layer 3 of the whole row of lots beside the cell, found by findLineAt
	 * and followed forward along its direction. Three lots with kind 2 all get the value 3, which
	 * raises the cost factor there from 1 to 4. Returns false when the cell has no row or a write
	 * is refused.
	 */
	public final boolean placeTile(byte row, byte col, byte kind) {
		
		byte[] line;
		
		if ((line = findLineAt(row, col)) != null) {
			
			byte count = 0;
			
			byte endX = line[0];
			byte endY = line[1];
			
			switch (line[2]) {
			
				case 0:
					
					while (getCell(endX + 1, line[1], 0) >= 1 && getCell(endX + 1, line[1], 0) <= 4 || getCell(endX + 1, line[1], 0) == 11) {
						
						endX++;
						count++;
						
					}
					
					break;
					
				case 1:
					
					while (getCell(line[0], endY + 1, 0) >= 1 && getCell(line[0], endY + 1, 0) <= 4 || getCell(line[0], endY + 1, 0) == 11) {
						
						endY++;
						count++;
						
					}
					
					break;
					
				default:
					
					break;
					
			}
			
			byte length;
			
			if ((length = (byte) (count + 1)) <= 0) return false;
			
			for (byte k = 0; k < length; k++) {
				
				switch (line[2]) {
				
					case 0:
						
						if (!setGridCell(line[0] + k, line[1], 3, kind + 1)) return false;
						
						break;
						
					case 1:
						
						if (!setGridCell(line[0], line[1] + k, 3, kind + 1)) return false;
						
						break;
						
					default:
						
						break;
						
				}
				
			}
			
			return true;
			
		}
		
		return false;
		
	}
	
	/**
	 * Saves when asked and confirmed, after notifying the actors with key 3; a failed save shows a
	 * tip and returns false, keeping the game. Otherwise the canvas state is cleared and true is
	 * returned.
	 */
	final boolean confirmSave(boolean save) {
		
		if (save && canvas.confirmed(canvas.getString(7, -1))) {
			
			notifyActors(3, 0);
			
			if (!saveToStore()) {
				
				canvas.drawTip(canvas.getString(4, 5), null);
			
				return false;
				
			}
			
		}
		
		canvas.clearState(this);
		
		return true;

	}
	
	/**
	 * Draws event 0..10, shows its text with the player's name, and applies it to currentPlayer.
	 * Events 0, 3, 6 and 9 add to purse[1]; 1, 5 and 7 take from cash; 2, 4 and 8 set a skip
	 * counter of 4, 3 or 5; 10 halves both purses. Amounts scale with multiplier, so event 6 at
	 * multiplier 3 adds 24000.
	 */
	private void showTileEvent(byte player) {
		
		byte event = (byte) ((random.nextInt() >>> 1) % 11);
		
		canvas.inputEnabled = true;
		
		canvas.drawTip(canvas.getString(16, 2) + canvas.getString(11, player) + canvas.getString(16, 3) + canvas.getString(14, event), null);
		
		if (currentPlayer != 0) canvas.inputEnabled = false;
		
		switch (event) {
		
			case 0:
				players[currentPlayer].purse[1] += 1000 * multiplier;
				return;
				
			case 1:
				players[currentPlayer].purse[0] -= 2000 * multiplier;
				return;
				
			case 2:
				players[currentPlayer].state[3] = 4;
				players[currentPlayer].state[4] = 1;
				return;
				
			case 3:
				players[currentPlayer].purse[1] += 50 * multiplier;
				return;
				
			case 4:
				players[currentPlayer].state[3] = 3;
				players[currentPlayer].state[4] = 1;
				return;
				
			case 5:
				players[currentPlayer].purse[0] -= 5000 * multiplier;
				return;
				
			case 6:
				players[currentPlayer].purse[1] += 8000 * multiplier;
				return;
				
			case 7:
				players[currentPlayer].purse[0] -= 6000 * multiplier;
				return;
				
			case 8:
				players[currentPlayer].state[3] = 5;
				players[currentPlayer].state[4] = 1;
				return;
				
			case 9:
				players[currentPlayer].purse[1] += 100 * multiplier;
				return;
				
			case 10:
				players[currentPlayer].purse[0] /= 2;
				players[currentPlayer].purse[1] /= 2;
				break;
				
			default:
				break;
				
		}
		
	}
	
	/**
	 * Steps the game once per call: counts the frame, runs the phase in flag byte 0, counts the
	 * timers down, rebuilds the sprite list and redraws. Returns true only when fresh, after
	 * clearing the canvas state; phase 5 returns false at once without drawing.
	 */
	final boolean processTurn(int key) {
		
		if (fresh) {
			
			canvas.inputEnabled = true;
			
			canvas.clearState(this);
			
			return true;
			
		}
		
		flagBits[0]++;
		
		int phase;
		
		// Phases 2 and 3 follow a level load: the level animates in and loading is cleared.
		if ((phase = flagBit(0, 0, false)) >= 2 && phase <= 3) {
			
			canvas.animateIn(-1);
			
			loading = false;
			
			canvas.animateIn(1);
				
			canvas.resetInput();
				
		}
		
		switch (phase) {
		
			// Falls through on purpose: phase 2 (first visit) runs events 0 and 1, phase 1
			// (revisit) event 1, phase 3 (after a load) neither, and all three move on to phase 4.
			case 2:
				
				notifyActors(0, 0);

			case 1:
			
				notifyActors(1, 0);

			case 3:
				
				flagBit(0, 4, true);
				
				break;
			
			case 4:
				
				// Phase 4 is normal play; the key goes to the actors.
				notifyActors(-1, key);
				
				break;
			
			case 5:
				
				return false;
				
			default:
				
				break;
		
		}

		// Timer fields 4 and 5, set by script opcode 2, fall by one per call until they reach 0.
		for (int i = 4; i <= 5; i++) {
			
			int val;
			
			if ((val = flagBit(i, 0, false)) > 0) {
				
				val--;
				
				flagBit(i, val, true);
				
			}
			
		}
		
		// The draw list is rebuilt every frame, so visibility and depth order stay current as
		// walkers move.
		sprites.removeAllElements();
		
		for (int i = 0; i < activeSprites.size(); i++) addSprite((Walker) activeSprites.elementAt(i));
		
		canvas.refresh();
		
		return false;
		
	}
	
	/**
	 * Passes key and action to each active walker in turn and stops at the first that returns
	 * true; after each walker that returns false, the current player's takeTurn runs.
	 */
	private void notifyActors(int key, int action) {
		
		for (int i = 0; i < activeSprites.size(); i++) {
				
			if (((Walker) activeSprites.elementAt(i)).walk(key, action)) return;
				
			players[currentPlayer].takeTurn();
				
		}
		
	}
	
	/**
	 * Writes the whole game to one record, in the order loadGame reads it, and returns true once
	 * the record has been added. Returns false when no level is loaded or when opening or adding
	 * the record fails.
	 */
	final boolean saveToStore() {
		
		if (grid == null) return false;
		
		boolean out = false;
		
		ByteArrayOutputStream out2 = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out2);
		
		try {
			
			try {
			
				dos.writeBoolean(saveFlag);
				
				canvas.writeArray(dos, flagBits, 1);
				
				for (int j = 0; j < storedBoards.length; j++) {
					
					// A level never visited is stored as length 0.
					if (storedBoards[j] == null) dos.writeByte(0);
					else {
						
						dos.writeByte(storedBoards[j].length);
						
						dos.write(storedBoards[j]);
						
					}
					
				}
				
				canvas.writeArray(dos, flagWords, 1);
	
				for (byte j = 0; j < players.length; j++) players[j].save(dos);
				
				for (byte i = 0; i < grid.length; i++) {
				
					for (byte j = 0; j < grid[i].length; j++) dos.writeInt(grid[i][j]);
					
				}
				
				dos.writeInt(multiplier);
				
				dos.writeByte(aliveCount);
				
				dos.writeByte(currentPlayer);
				dos.writeByte(lastPlayer);
				
				dos.writeByte(selectedTile);
				dos.writeByte(dealer);
	
				dos.writeBoolean(newTurn);
				
				for (short i = 0; i < tileOrder.length; i++) dos.writeByte(tileOrder[i]);
				
				for (byte i = 0; i < deckRange.length; i++) dos.writeShort(deckRange[i]);
				
				dos.writeByte(month);
				dos.writeByte(day);

				dos.writeBoolean(turnSkipped);

				// Deleting the old store means the reopened one holds only the new record, which
				// is the record loadGame reads.
				RecordStore.deleteRecordStore(recordName);
				
			} catch (Exception e) { }
			
			// Closing flushes the stream before its bytes are taken.
			dos.close();
			
			byte[] data = out2.toByteArray();
			
			RecordStore saveData = RecordStore.openRecordStore(recordName, true);
			
			try {
			
				saveData.addRecord(data, 0, data.length);
				
			} finally {
			
				saveData.closeRecordStore();
				
			}
			
			out = true;
			
		} catch (Exception e) { }
		
		return out;
		
	}
	
	/**
	 * Shows text id1 of table 15 in the left box and id2 in the right box; an id below 0 hides
	 * that box.
	 */
	private void setMessages(byte id1, byte id2) {
		
		if (id1 < 0) messageShown[msgSlotA] = false; else { messageShown[msgSlotA] = true; messages[msgSlotA] = canvas.getString(15, id1); }
		
		if (id2 < 0) {
			
			messageShown[msgSlotB] = false;
			
			return;
			
		}
		
		messageShown[msgSlotB] = true;
		
		messages[msgSlotB] = canvas.getString(15, id2);
		
	}
	
	/**
	 * Centres the view on a point, or on cell (x, y) when onCell is set. With a 176-pixel-wide view
	 * and x = 300, the offset is 88 - 300 = -212. Returns false without redrawing when the offset
	 * is unchanged and force is off. The visible range is always the whole grid.
	 */
	final boolean scrollTo(int x, int y, boolean onCell, boolean force) {
		
		if (onCell) {
			
			tilePixelPos(x, y, scratchRect);
			
			x = scratchRect[0];
			y = scratchRect[1];
			
		}
		
		short oldX = scratchRect[6], oldY = scratchRect[7];
		
		scratchRect[6] = (short) ((viewport[2] - viewport[0] >> 1) - x);
		scratchRect[7] = (short) ((viewport[3] - viewport[1] >> 1) - y);
		
		if (!force && oldX == scratchRect[6] && oldY == scratchRect[7]) return false;
		
		// The visible range is reset to the whole grid, the range paintSprites, paintBackground,
		// newDeal and checkBankruptcy loop over.
		scratchRect[2] = 0;
		scratchRect[4] = (short) grid[0].length;

		scratchRect[3] = 0;
		scratchRect[5] = (short) grid.length;

		canvas.refresh();
	
		return true;
		
	}
	
	/**
	 * Writes key into layer idx of cell (x, y), masked to the layer's width: with mask 15 and
	 * shift 4, key 19 stores 3, turning a cell value of 255 into 63. Returns false for a layer
	 * with mask 0, an idx outside 0..4, or a cell off the grid.
	 */
	final boolean setGridCell(int x, int y, int idx, int key) {
		
		if (idx >= 0 && idx <= 4) {
	
			int mask;
			
			if ((mask = masks[idx]) == 0) return false;
			
			byte shift = layoutParams[idx + 1];
			
			if (x >= 0 && y >= 0 && y < grid.length && x < grid[y].length) {
	
				int value = key & mask;
		
				grid[y][x] &= ~(mask << shift);
				grid[y][x] |= value << shift;
		
				return true;
				
			}
			
			return false;
			
		}
		
		return false;
		
	}
	
	/**
	 * Wraps the date and builds monthText and roundText from table 12. Month 1 uses entry 13,
	 * months 2..10 their own entry, and 11 and 12 entry 10 followed by entry 1 or 2. Days 1..10
	 * use entry 0 then entry day; days 11..30 use entry day / 10 + 9, then entry day % 10 when it
	 * is not 0, so 23 gives entries 11 and 3 and 20 gives only 11.
	 */
	public final void updateDateText() {
		
		if (day > 30) {
			
			day = 1;
			
			month++;
			
			if (month > 12) month = 1;
			
		}
		
		monthText = "";
		
		if (month <= 10 && month >= 1) {
			
			if (month == 1) monthText = canvas.getString(12, 13);
			else monthText = canvas.getString(12, month);
			
		} else if (month <= 12) monthText = canvas.getString(12, 10) + canvas.getString(12, month % 10);
		
		roundText = "";
		
		if (day <= 10 && day >= 1) {
			
			roundText = canvas.getString(12, 0) + canvas.getString(12, day);
			
			return;
			
		}
		
		if (day <= 30) {
			
			roundText = canvas.getString(12, day / 10 + 9);
			
			if (day % 10 > 0) roundText = roundText + canvas.getString(12, day % 10);
			
		}
		
	}
	
	/**
	 * Pays out a win, then deals again with the winner as dealer. Each other ready player pays
	 * 2000 * multiplier from cash, and the winner gains that amount times the number of other
	 * ready players in purse[1]; sell doubles both. With four players at multiplier 2, the winner
	 * gains 12000 and each other player loses 4000.
	 */
	public final void awardBonus(byte player, boolean sell) {
		
		canvas.inputEnabled = true;
		
		selectedTile = -1;
		
		canvas.menuOpen = true;
		
		String msg = canvas.formatText(canvas.getString(53, 1), new String[] { canvas.getString(11, player) });
		
		String[] items = canvas.splitLines(canvas.strings[11]);
				
		String[] descs = new String[items.length];
								
		for (byte i = 0; i < descs.length; i++) descs[i] = "";
				
		String[] amounts = new String[items.length];

		updateAliveCount();
				
		// One line per entry of strings[11], each indexed as a player number.
		for (byte i = 0; i < amounts.length; i++) {
					
			if (players[i].ready[0]) {
					
				if (i == player) {
							
					int n = (aliveCount - 1) * 2000 * multiplier;
							
					if (sell) n *= 2;
							
					amounts[i] = "+ " + canvas.getString(16, 0) + n;
							
					players[i].purse[1] += n;
							
				} else {

					int n = 2000 * multiplier;
							
					if (sell) n *= 2;
							
					amounts[i] = "- " + canvas.getString(16, 0) + n;

					players[i].purse[0] -= n;

				}

			} else amounts[i] = canvas.getString(53, 2);

		}

		canvas.runChoice(msg, items, descs, amounts);

		if (player != 0) canvas.inputEnabled = false;
						
		canvas.resetInput();
							
		setStartPlayer(player);
		
	}
	
	/**
	 * Opens player's hand view and decides what comes next: a win, a new deal when the discard row
	 * is full, or hints listing the hand positions that can use selectedTile.
	 */
	public final void switchPlayer(byte player) {
			
		for (byte i = 0; i < blinkFlags.length; i++) {
			
			if (newTurn) blinkFlags[i] = false; else blinkFlags[i] = true;
			
		}
		
		blinkFlags[blinkFlags.length - 1] = !blinkFlags[blinkFlags.length - 1];
		
		for (byte i = 0; i < highlighted.length; i++) highlighted[i] = false;
		
		playerIndex = player;
	
		canvas.cursor = 0;
		
		canvas.tileGroup = 2;

		canvas.handMode = true;
		
		menuOpen = true;

		hintsActive = false;
		
		canvas.inputEnabled = true;
		
		// Player 0 is told which tile the last player discarded.
		if (!newTurn && player == 0 && selectedTile >= 0 && selectedTile < boardSize / 4) {

			String msg = canvas.getString(47, 2);
		
			byte[] tile = decodeTile(selectedTile);
				
			String tileName = "";
			
			if (tile[0] < 3) tileName += canvas.getString(49, tile[1]) + canvas.getString(48, tile[0]);
				
			else tileName += canvas.getString(48, tile[1] + 3);
			
			msg = canvas.formatText(msg, new String[] { canvas.getString(11, lastPlayer), tileName });
							
			canvas.drawTip(msg, null);
			
		}
			
		if (currentPlayer != 0) canvas.inputEnabled = false;
		
		claimOpen = true;
					
		if (hasWin(player)) {
		
			if (player == 0) {
						
				// A computer player always declares the win. Player 0 declares by accepting the
				// first prompt or declining the second; accepting the second goes on to the hints.
				if (canvas.confirmed(canvas.getString(47, 3))) {
						
					sortPlayerTiles(currentPlayer);
						
					// scratch now holds the whole hand, and the winning tile is added to the hand
					// for display.
					players[currentPlayer].hand = insertSorted(players[currentPlayer].hand, selectedTile);
						
					handsRevealed = true;
							
					awardBonus(currentPlayer, false);
		
				} else if (!canvas.confirmed(canvas.getString(47, 4))) {
						
					sortPlayerTiles(currentPlayer);
						
					players[currentPlayer].hand = insertSorted(players[currentPlayer].hand, selectedTile);
						
					handsRevealed = true;
							
					awardBonus(currentPlayer, false);
		
				} else {
						
					byte[][] equals = findTilesOf(currentPlayer, selectedTile);
					
					byte[] pairs = findPair(currentPlayer, selectedTile);
		
					byte[] triples = findTriple(currentPlayer, selectedTile);
		
					byte[][] quads = findQuads(currentPlayer);
						
					byte total = 0;
						
					// Hint rows come in order: runs from findTilesOf, then a pair, then a triple,
					// then each four of a kind.
					if (equals != null) total = (byte) (0 + equals.length);
					if (pairs != null) total++;
					if (triples != null) total++;
					if (quads != null) total += quads.length;
						
					if (total > 0) {
						
						hintsActive = true;
						
						hints = new byte[total][4];
									
						for (byte i = 0; i < hints.length; i++) {
									
							for (byte j = 0; j < hints[i].length; j++) hints[i][j] = -1;
								
						}
								
						byte index = 0;

						if (equals != null) {
									
							for (byte k = 0; k < equals.length; k++) {
									
								for (byte m = 0; m < equals[k].length; m++) hints[index][m] = equals[k][m];
									
								index++;
									
							}
								
						}
								
						if (pairs != null) {
									
							for (byte k = 0; k < pairs.length; k++) hints[index][k] = pairs[k];
								
							index++;
								
						}
								
						if (triples != null) {
									
							for (byte k = 0; k < triples.length; k++) hints[index][k] = triples[k];
								
							index++;
								
						}
								
						if (quads != null) {
									
							for (byte k = 0; k < quads.length; k++) {
									
								for (byte m = 0; m < quads[k].length; m++) hints[index][m] = quads[k][m];
									
								index++;
									
							}
								
						}
						
						for (byte k = 0; k < highlighted.length; k++) highlighted[k] = false;
						
						// canvas.cursor was set to 0 above, so the first hint is the one
						// highlighted.
						for (byte k = 0; k < hints[canvas.cursor].length; k++) {
						
							if (hints[canvas.cursor][k] >= 0 && hints[canvas.cursor][k] < players[currentPlayer].hand.length) highlighted[hints[canvas.cursor][k]] = true;
						
						}
							
					} else if (!newTurn) canvas.openItem();
						
				}
								
			} else {
				
				sortPlayerTiles(currentPlayer);
					
				players[currentPlayer].hand = insertSorted(players[currentPlayer].hand, selectedTile);
					
				handsRevealed = true;
						
				awardBonus(currentPlayer, false);
				
			}
				
		} else if (players[player].discards[players[player].discards.length - 1] >= 0 && players[player].discards[players[player].discards.length - 1] < boardSize / 4) {
			
			// A full discard row ends the deal without a win.
			showNextTurn(player);
			
		} else {

			byte[][] equals = findTilesOf(currentPlayer, selectedTile);
								
			byte[] pairs = findPair(currentPlayer, selectedTile);
	
			byte[] triples = findTriple(currentPlayer, selectedTile);

			byte[][] quads = findQuads(currentPlayer);
								
			byte total = 0;
								
			if (equals != null) total = (byte) (0 + equals.length);
			if (pairs != null) total++;
			if (triples != null) total++;
			if (quads != null) total += quads.length;
								
			if (total > 0) {
								
				hintsActive = true;
					
				hints = new byte[total][4];
							
				for (byte i = 0; i < hints.length; i++) {
							
					for (byte j = 0; j < hints[i].length; j++) hints[i][j] = -1;
						
				}
						
				byte index = 0;
						
				if (equals != null) {
							
					for (byte k = 0; k < equals.length; k++) {
							
						for (byte m = 0; m < equals[k].length; m++) hints[index][m] = equals[k][m];
							
						index++;
							
					}
						
				}
						
				if (pairs != null) {
							
					for (byte k = 0; k < pairs.length; k++) hints[index][k] = pairs[k];
						
					index++;
						
				}
						
				if (triples != null) {
							
					for (byte k = 0; k < triples.length; k++) hints[index][k] = triples[k];
						
					index++;
						
				}
						
				if (quads != null) {
							
					for (byte k = 0; k < quads.length; k++) {
							
						for (byte m = 0; m < quads[k].length; m++) hints[index][m] = quads[k][m];
							
						index++;
							
					}
						
				}
				
				for (byte k = 0; k < highlighted.length; k++) highlighted[k] = false;
				
				for (byte k = 0; k < hints[canvas.cursor].length; k++) {
						
					if (hints[canvas.cursor][k] >= 0 && hints[canvas.cursor][k] < players[currentPlayer].hand.length) highlighted[hints[canvas.cursor][k]] = true;
						
				}
					
			} else if (!newTurn) canvas.openItem();
				
		}
				
		// Later calls in this deal are no longer its first.
		newTurn = false;
		
	}
	
	// builds the complete hand (hand plus melds) in scratch, sorted by rank
	public final void sortPlayerTiles(byte player) {
	
		for (byte i = 0; i < scratch.length; i++) scratch[i] = -1;

		// Hand tiles are copied up to the first empty slot.
		for (byte i = 0; i < players[player].hand.length && (players[player].hand[i] >= 0 && players[player].hand[i] < boardSize / 4); i++) {
		
			scratch[i] = players[player].hand[i];
		
		}
		
		byte i = 0;
	
		while (true) {
			
			if (i >= players[player].melds.length) return;
	
			// Melds are read up to the first free slot.
			if (players[player].melds[i] < 0 || players[player].melds[i] >= boardSize / 4) break;
		
			byte v = tileRank(players[player].melds[i]);
			
			byte j = 0;
		
			while (j < scratch.length) {
			
				byte p;
			
				// Each meld tile goes before the first higher rank or empty slot, after any equal
				// ones.
				if ((p = tileRank(scratch[j])) != -1 && (p < 0 || p >= boardSize / 4 || v >= p)) {
					
					j++;
					
					continue;
					
				}
				
				for (byte k = (byte) (scratch.length - 1); k > j; k--) scratch[k] = scratch[k - 1];
			
				scratch[j] = players[player].melds[i];
			
				break;
			
			}
			
			i++;
		
		}
	
		// Last comes selectedTile, or the hand's last slot when selectedTile is -1.
		insertSorted(scratch, selectedTile);
	
	}
	
	// resolves the cell the player has landed on; computer players decide automatically
	public final void applyTile(byte player) {
	
		scrollTo(players[player].state[0], players[player].state[1], true, true);
	
		// state[11] keeps the heading the player arrived with.
		players[player].state[11] = players[player].state[2];

		pendingAction = getTileInfo(players[player].state[0], players[player].state[1]);
						
		// Landing on a shop restocks it: every slot becomes unbought and offers a random item
		// number.
		if (pendingAction != null && pendingAction[0] == 1) {

			for (byte i = 0; i < itemUsed.length; i++) itemUsed[i] = false;

			for (byte i = 0; i < itemKinds.length; i++) itemKinds[i] = (byte) ((random.nextInt() >>> 1) % players[player].items.length);

		}
		
		if (player == 0) handleAction((byte) 0, -1, pendingAction);
		
		else if (pendingAction != null) {
			
			switch (pendingAction[0]) {
		
				case 0:
	
					canvas.menuOpen = true;
				
					showTileEvent(player);
	
					break;
					
				case 1: {
					
					String[][] names = new String[itemKinds.length][1];
						
					if (itemList == null) {
							
						itemList = new Vector();
							
						canvas.loadFrames(0, itemList);
							
					}
						
					for (byte i = 0; i < names.length; i++) canvas.accessBits(itemList, itemKinds[i], 0, 0, names[i], false);
					
					int[] costs = new int[itemKinds.length];
						
					for (byte i = 0; i < itemKinds.length; i++) costs[i] = canvas.accessBits(itemList, itemKinds[i], 2, 0, names[i], false) * multiplier;
					
					int pick;
						
					// The computer buys one random slot when it is unbought and affordable.
					if ((pick = (random.nextInt() >>> 1) % itemUsed.length) >= 0 && !itemUsed[pick] && players[currentPlayer].purse[0] >= costs[pick]) {
							
						players[currentPlayer].purse[0] -= costs[pick];
							
						players[currentPlayer].items[itemKinds[pick]]++;
	
						itemUsed[pick] = true;
							
					}
						
					itemList = null;
						
					break;
					
				}
				
				case 2:
	
					if (pendingAction[3] < 0) {
					
						int cost = prices[0] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
						
						if (players[currentPlayer].purse[0] >= cost && setGridCell(pendingAction[1], pendingAction[2], 0, currentPlayer + 1)) {
							
							players[currentPlayer].purse[0] -= cost;
						
							players[currentPlayer].position[2]++;
							
						}
					
					} else if (pendingAction[3] == currentPlayer) {
						
						String[] names = canvas.splitLines(canvas.strings[31]);
					
						int[] costs = new int[names.length];
						
						for (byte i = 0; i < names.length; i++) costs[i] = prices[(i + 1) * 2 - 1] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier / 2;
						
						int pick;
						
						// The computer builds a random building when it can pay and holds a lot
						// count; otherwise it does nothing.
						if ((pick = (random.nextInt() >>> 1) % names.length) < 0 || players[currentPlayer].purse[0] < costs[pick] || !setGridCell(pendingAction[1], pendingAction[2], 1, pick * 2 + 6) || players[currentPlayer].position[2] <= 0) break;
						
						players[currentPlayer].purse[0] -= costs[pick];
					
						players[currentPlayer].position[2]--;
						
						players[currentPlayer].position[pick * 2 + 3]++;
					
					} else if (pendingAction[3] >= 0 && pendingAction[3] < players.length) {
					
						int rent = rents[0] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
						
						players[currentPlayer].purse[0] -= rent;
						
						players[pendingAction[3]].purse[1] += rent;
					
					}
				
					break;
				
				case 3:
				
					canvas.menuOpen = true;
					
					break;
				
				case 4: {
				
					// Splits the total purse so a third goes into purse[1] and the rest is cash,
					// so 900 gives 300 and 600.
					int total = players[currentPlayer].purse[0] + players[currentPlayer].purse[1];
	
					players[currentPlayer].purse[1] = total / 3;
	
					players[currentPlayer].purse[0] = total - players[currentPlayer].purse[1];
					
					break;
					
				}
				
				case 5:
				
					if (pendingAction[3] < 0) {
					
						int cost = prices[1] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
						
						if (players[currentPlayer].purse[0] >= cost && setGridCell(pendingAction[1], pendingAction[2], 0, currentPlayer + 1)) {
							
							players[currentPlayer].purse[0] -= cost;
						
							players[currentPlayer].position[3]++;
							
						}
					
					} else if (pendingAction[3] == currentPlayer) {
					
						int cost = prices[2] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier / 2;
	
						if (players[currentPlayer].purse[0] >= cost && setGridCell(pendingAction[1], pendingAction[2], 1, 7) && players[currentPlayer].position[3] > 0) {
						
							players[currentPlayer].purse[0] -= cost;
						
							players[currentPlayer].position[3]--;
							
							players[currentPlayer].position[4]++;
							
						}
					
					} else if (pendingAction[3] >= 0 && pendingAction[3] < players.length) {
					
						int rent = rents[1] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
						
						players[currentPlayer].state[3] = (byte) (itemRange[0] + 1);
						
						players[currentPlayer].state[4] = 1;
						
						// When item 8 is held, the computer uses it without asking, and the rent
						// is paid only when the use fails.
						if (players[currentPlayer].items[8] > 0) {
								
							if (itemList == null) {
								
								itemList = new Vector();
									
								canvas.loadFrames(0, itemList);
								
							}
								
							String[] name = new String[1];
								
							canvas.accessBits(itemList, 8, 0, 0, name, false);
								
							String[] desc = new String[1];
								
							canvas.accessBits(itemList, 8, 1, 0, desc, false);
								
							if (!useItem((byte) 8, currentPlayer, (byte) -1)) {
								
								players[currentPlayer].purse[0] -= rent;
								
								players[pendingAction[3]].purse[1] += rent;
	
								canvas.drawTip(canvas.getString(33, 0), null);
	
							}
								
							itemList = null;
							
							break;
								
						}
								
						players[currentPlayer].purse[0] -= rent;
								
						players[pendingAction[3]].purse[1] += rent;
					
					}
					
					break;
				
				case 6: {
					
					if (pendingAction[3] < 0) {
						
						int cost = prices[2] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
						
						if (players[currentPlayer].purse[0] >= cost && setGridCell(pendingAction[1], pendingAction[2], 0, currentPlayer + 1)) {
							
							players[currentPlayer].purse[0] -= cost;
						
							players[currentPlayer].position[4]++;
							
						}
						
						break;
						
					}
					
					if (pendingAction[3] == currentPlayer || pendingAction[3] < 0 || pendingAction[3] >= players.length) break;
					
					int rent = rents[2] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
					
					players[currentPlayer].state[3] = (byte) (itemRange[1] + 1);
					
					players[currentPlayer].state[4] = 1;
					
					if (players[currentPlayer].items[8] > 0) {
						
						if (itemList == null) {
							
							itemList = new Vector();
								
							canvas.loadFrames(0, itemList);
							
						}
							
						String[] name = new String[1];
							
						canvas.accessBits(itemList, 8, 0, 0, name, false);
							
						String[] desc = new String[1];
							
						canvas.accessBits(itemList, 8, 1, 0, desc, false);
						
						if (useItem((byte) 8, currentPlayer, (byte) -1)) break;
						
						players[currentPlayer].purse[0] -= rent;
						
						players[pendingAction[3]].purse[1] += rent;

						canvas.drawTip(canvas.getString(33, 0), null);
						
						break;
						
					}
					
					players[currentPlayer].purse[0] -= rent;
					
					players[pendingAction[3]].purse[1] += rent;
					
					break;
					
				}
				
				case 7:
				
					if (pendingAction[3] < 0) {
					
						int cost = prices[3] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
						
						if (players[currentPlayer].purse[0] >= cost && setGridCell(pendingAction[1], pendingAction[2], 0, currentPlayer + 1)) {
							
							players[currentPlayer].purse[0] -= cost;
						
							players[currentPlayer].position[5]++;
							
						}
					
					} else if (pendingAction[3] == currentPlayer) {
					
						int cost = prices[4] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier / 2;
	
						if (players[currentPlayer].purse[0] >= cost && setGridCell(pendingAction[1], pendingAction[2], 1, 9) && players[currentPlayer].position[5] > 0) {
						
							players[currentPlayer].purse[0] -= cost;
						
							players[currentPlayer].position[5]--;
							
							players[currentPlayer].position[6]++;
							
						}
					
					} else if (pendingAction[3] >= 0 && pendingAction[3] < players.length) {
					
						int rent = rents[3] * 2 * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
						
						players[currentPlayer].purse[0] -= rent;
						
						players[pendingAction[3]].purse[1] += rent;
					
					}
				
					break;
				
				case 8: {
					
					if (pendingAction[3] < 0) {
					
						int cost = prices[4] * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
						
						if (players[currentPlayer].purse[0] >= cost && setGridCell(pendingAction[1], pendingAction[2], 0, currentPlayer + 1)) {
							
							players[currentPlayer].purse[0] -= cost;
						
							players[currentPlayer].position[6]++;
							
						}
						
						break;
					
					}
					
					if (pendingAction[3] == currentPlayer || pendingAction[3] < 0 || pendingAction[3] >= players.length) break;
					
					int rent = rents[4] * 2 * (getCell(pendingAction[1], pendingAction[2], 3) + 1) * multiplier;
					
					players[currentPlayer].purse[0] -= rent;
					
					players[pendingAction[3]].purse[1] += rent;
				
					break;
					
				}
				
				default:
				
					break;
			
			}
			
		}
	
		canvas.resetInput();
	
		animFrame = 0;
	
		canvas.menuOpen = true;
			
		// When runTurn's last roll left turnSkipped true, this call passes play to the next
		// player.
		runTurn(49 + (random.nextInt() >>> 1) % 6);
	
	}
	
	// runs the script entries of an action table that match the given event and conditions
	final boolean runScript(int[] data, int event, int timer, int speed, String[] texts, Walker actor) {
		
		// A null table runs nothing; every path returns false.
		if (data == null) return false;
		
		for (int i = 0; i < data.length; i++) {
			
			int r;
		
			// Entry layout: bits 28..31 hold the event and must equal the argument. Bits 24..26 hold a
			// condition r, where 0 means always. Bit 27 picks whether r is matched against speed
			// (1) or timer (0). Bits 20..23 hold the opcode.
			if ((data[i] >> 28 & 0xf) == event && ((r = data[i] >> 24 & 7) == 0 || ((data[i] >> 27 & 1) == 0 ? r == timer : r == speed))) {
			
				switch (data[i] >> 20 & 0xf) {
				
					case 0: {
					
						// Opcode 0 shows text: bits 10..17 give the id and bits 0..1 the table, 1
						// for the level's strings, 2 for the canvas's, anything else for texts.
						int id = data[i] >> 10 & 0xff;
						
						String[] lines;
						
						switch (data[i] & 3) {
							
							case 1: lines = canvas.splitLines(strings[0][id]); break;
							case 2: lines = canvas.splitLines(canvas.strings[id]); break;
							default: lines = canvas.splitLines(texts[id]); break;
							
						}
						
						for (int j = 0; j < lines.length; j++) canvas.drawTip(lines[j], null);
						
						break;
						
					}
					
					case 2: {
						
						// Opcode 2 takes a 20-bit value. It goes to the actor's position[2] when
						// there is an actor, otherwise into timer field 5 from the main table or
						// field 4 from any other.
						int value = data[i] & 0xfffff;
						
						if (actor != null) {
							
							actor.position[2] = (short) value;
							
							break;
							
						}
						
						if (data == actionTable[0]) {
							
							flagBit(5, value, true);
							
							break;
							
						}
						
						flagBit(4, value, true);
						
						break;
						
					}
					
					case 3: {
						
						// Opcode 3 writes a stored board: level in bits 12..19 minus 1 (0 means
						// the current level), entry in bits 4..11 (0 means the actor's state[12]),
						// value in bits 0..3. With no actor, tables other than the main one set
						// flag byte 1 instead.
						int board = (data[i] >> 12 & 0xff) - 1;
						
						int index = data[i] >> 4 & 0xff;
						
						int value = data[i] & 0xf;
						
						if (actor == null && data != actionTable[0]) {
							
							flagBit(1, value, true);
							
							break;
							
						}
						
						if (index == 0 && actor != null) index = actor.state[12];
						
						tileAt(board, index, value, true);
						
						break;
						
					}
					
					case 8: {
					
						int current = flagBit(2, 0, false);
					
						// Opcode 8: level in bits 10..17 (0 means the current one, others minus 1)
						// and entry in bits 0..7 (0 means the actor's position[12]). The entry is
						// set to 7, the value tileAt gives for a level not yet visited, and
						// current-level walkers with that index get state[11] = -1.
						int lvl = data[i] >> 10 & 0xff;
					
						int index;
						
						if ((index = data[i] & 0xff) == 0 && actor != null) index = actor.position[12];
					
						if (lvl <= 0) lvl = current; else lvl--;
						
						if (storedBoards[lvl] != null) {
						
							storedBoards[lvl][index] = 7;
							
							if (lvl == current) {
								
								for (int j = 0; j < activeSprites.size(); j++) {
							
									Walker s;
									
									if ((s = (Walker) activeSprites.elementAt(j)).position[12] == index) s.state[11] = -1;
								
								}
								
							}
							
						}
						
						break;
						
					}
						
					case 9:
					
						saveToStore();
						
						break;
						
					case 10: {
					
						// Opcode 10 sets bit key % 32 of word key / 32 to the low bit; key 0..1023
						// reaches all 32 words.
						int key = data[i] >> 1 & 0x3ff;
						
						int val = data[i] & 1;
						
						int bankIndex = key / 32;
						int k = key % 32;
	
						flagWords[bankIndex] &= ~(1 << k);
						flagWords[bankIndex] |= val << k;
						
						break;
						
					}
						
					case 14:
					
						// Opcode 14 writes a cell: x from bits 15..19, y from 10..14, layer from
						// 7..9, value from 0..6. For example 0x10E18885 is event 1 with no
						// condition and writes 5 into layer 1 of cell (3, 2).
						setGridCell(data[i] >> 15 & 0x1f, data[i] >> 10 & 0x1f, data[i] >> 7 & 7, data[i] & 0x7f);
						
						break;
						
					default:
						
						break;
				
				}
				
			}
		
		}
	
		return false;
		
	}

	/**
	 * levelTable runs the level's main table, using entry 0 of the stored board as the timer.
	 * Otherwise the canvas table runs with flag byte 1 as both conditions.
	 */
	private void runScripts(int event, boolean levelTable) {
	
		int flagByte = flagBit(1, 0, false);
		
		if (levelTable) {
				
			if (actionTable != null) runScript(actionTable[0], event, tileAt(-1, 0, 0, false), flagByte, strings[0], null);
			
			return;
				
		}
		
		// The canvas table gets the flag byte as both timer and speed, so a condition compares
		// with it whichever one it selects.
		runScript(canvas.resourceInts, event, flagByte, flagByte, canvas.strings, null);
		
	}
	
	// describes what the given cell leads to: event (0/1), lot (2), building (3, 5..8)
	public final byte[] getTileInfo(byte row, byte col) {
		
		// Checks in order: the cell itself for an event or shop value (layer 0 of 9 or 10), then
		// the first neighbour, by heading 0..3, that holds a lot, then the first neighbour with a
		// layer 1 kind of 3..9. The building replaces the kind and the cell but keeps the lot's
		// owner. Returns null when nothing matches.
		byte[] out = null;
		
		byte id;
		
		if ((id = (byte) getCell(row, col, 0)) >= 9 && id <= 10) {
			
			byte[] info = new byte[5];
			
			info[0] = (byte) (id - 9);
			
			info[1] = row;
			info[2] = col;
			
			info[3] = -1;
			info[4] = 0;
			
			return info;
			
		}
		
		byte dir = 0;
		
		while (dir < 4) {
			
			byte[] l;
			
			byte owner;
			
			// Edge steps that clamp onto the start cell are skipped. Layer 0 values 1..4 hold
			// owner + 1, and 11 marks an unowned lot.
			if ((l = stepFrom(row, col, dir))[0] == row && l[1] == col || ((owner = (byte) getCell(l[0], l[1], 0)) < 1 || owner > 4) && owner != 11) {
				
				dir++;
				
				continue;
				
			}
			
			out = new byte[5];
				
			if (owner == 11) out[3] = -1; else out[3] = (byte) (owner - 1);
			
			out[0] = 2;
				
			out[1] = l[0];
			out[2] = l[1];
				
			out[4] = 0;
			
			break;
			
		}
		
		byte d = 0;
		
		byte[] l;
		
		byte kind;
		
		while (true) {
			
			if (d >= 4) return out;
			
			if (((l = stepFrom(row, col, d))[0] != row || l[1] != col) && (kind = (byte) getCell(l[0], l[1], 1)) >= 3 && kind <= 9) break;
			
			d++;
			
		}
			
		// Kind 5 starts a fresh result with no owner.
		if (kind == 5) {
				
			out = new byte[5];
			out[3] = -1;
			out[4] = 0;
				
		}
		
		// Kinds 3 and 4 give kind 3, and 6..9 give 5..8, with level 1 for 6 and 8 and level 2 for
		// 7 and 9. A lot of player 2 at heading 0 and a kind-7 cell at heading 3 give kind 6, the
		// kind-7 cell, owner 2 and level 2.
		if (kind >= 3 && kind <= 4) {
			
			out[0] = 3;
			out[4] = 0;
			
		} else {
		
			out[0] = (byte) (kind - 1);

			if (kind != 6 && kind != 8) {
				
				if (kind == 7 || kind == 9) out[4] = 2;
				
			} else out[4] = 1;
			
		}
		
		out[1] = l[0];
		out[2] = l[1];
		
		return out;
		
	}
	
	/**
	 * Applies item number item, held by user, to player target. Returns true when it took
	 * effect, and the user's count of the item is lowered on the success paths.
	 */
	public final boolean useItem(byte item, byte user, byte target) {
		
		if (players[user].items[item] > 0 && user >= 0 && user < players.length && item >= 0 && item < players[user].items.length) {
			
			switch (item) {
				
				case 0: {
				
					byte[] owned;
					
					// Item 0 moves one random item from target to user; player 0 may not target
					// itself.
					if ((owned = ownedItems(target)) != null && (user != target || user != 0)) {
	
						byte otherItem = owned[(random.nextInt() >>> 1) % owned.length];
	
						String[] name = new String[1];
	
						if (itemList == null) {
	
							itemList = new Vector();
	
							canvas.loadFrames(0, itemList);
	
						}
	
						canvas.accessBits(itemList, otherItem, 0, 0, name, false);
	
						players[target].items[otherItem]--;
	
						players[user].items[otherItem]++;
	
						canvas.drawTip(canvas.formatText(canvas.getString(35, 0), new String[] { canvas.getString(11, target), name[0] }), null);
	
						itemList = null;
	
						players[user].items[item]--;
						
						return true;
						
					}
					
					if (user == target && user == 0) canvas.drawTip(canvas.getString(35, 2), null);
					
					else canvas.drawTip(canvas.formatText(canvas.getString(35, 1), new String[] { canvas.getString(11, target) }), null);
					
					return false;
					
				}
					
				case 1:
					
					canvas.drawTip(canvas.formatText(canvas.getString(36, 0), new String[] { canvas.getString(11, target) }), null);
						
					// Item 1 reverses the target's heading.
					players[target].state[2] = opposite(players[target].state[2]);
						
					players[target].state[11] = players[target].state[2];
						
					players[user].items[item]--;
						
					return true;
					
				case 2:
					
					canvas.drawTip(canvas.formatText(canvas.getString(37, 0), new String[] { canvas.getString(11, target) }), null);
						
					// Item 2 sets counter 8 with kind 2: runTurn limits each move to one step
					// until nextRound has counted the counter down.
					players[target].state[3] = 8;
						
					players[target].state[4] = 2;
						
					players[user].items[item]--;
						
					return true;
					
				case 3:
					
					// downgrades every building of the target player by one level
					for (byte y = 0; y < grid.length; y++) {
						
						for (byte x = 0; x < grid[y].length; x++) {
							
							int owner = getCell(x, y, 0);
							
							int kind = getCell(x, y, 1);
							
							if (owner == target + 1 && kind >= 6 && kind <= 9) {
								
								int value = 0;
								
								// Kinds 7 and 9 drop to 6 and 8, while 6 and 8 drop to 0, and the
								// target's position counts follow the kind.
								if (kind == 7 || kind == 9) value = kind - 1;
								
								if (!setGridCell(x, y, 1, value)) return false;
								
								switch (kind) {
								
									case 6:
										players[target].position[3]--;
										players[target].position[2]++;
										break;
										
									case 7:
										players[target].position[4]--;
										players[target].position[3]++;
										break;
										
									case 8:
										players[target].position[5]--;
										players[target].position[2]++;
										break;
										
									case 9:
										players[target].position[6]--;
										players[target].position[5]++;
										break;
										
									default:
										break;
										
								}
								
							}
							
						}
						
					}
					
					players[user].items[item]--;
					
					canvas.drawTip(canvas.formatText(canvas.getString(38, 0), new String[] { canvas.getString(11, target) }), null);
					
					return true;
					
				case 4:
					
					canvas.drawTip(canvas.formatText(canvas.getString(39, 0), new String[] { canvas.getString(11, target) }), null);
						
					// Item 4 sets a skip status with counter 2.
					players[target].state[3] = 2;
						
					players[target].state[4] = 1;
						
					players[user].items[item]--;
						
					return true;
					
				case 5: {
				
					byte[] l;
					
					if ((l = getTileInfo(players[user].state[0], players[user].state[1])) != null && l[0] >= 2 && l[0] <= 8 && l[0] != 4) {
					
						// Item 5 turns the lot or building beside the user into kind 3 or 4 at
						// random.
						byte val = (byte) ((random.nextInt() >>> 1) % 2 + 3);
						
						if (!setGridCell(l[1], l[2], 1, val)) return false;
		
						if (l[0] >= 5 && l[0] <= 8 && l[3] >= 0 && l[3] < players.length || l[0] == 2) {
		
							// A building's owner keeps the lot under the park.
							if (l[0] != 2) {
								
								players[l[3]].position[l[0] - 2]--;
								
								players[l[3]].position[2]++;
								
							}
							
							players[user].items[item]--;
							
							return true;
							
						}
						
					} else canvas.drawTip(canvas.getString(43, 0), null);
					
					return false;
					
				}
					
				case 6: {
				
					byte[] l;
					
					// Item 6 takes over the lot or building beside the user, unless the user
					// already owns it, and moves its count from the old owner to the user.
					if ((l = getTileInfo(players[user].state[0], players[user].state[1])) != null && l[3] != user && l[0] >= 2 && l[0] <= 8 && l[0] != 4) {
						
						if (setGridCell(l[1], l[2], 0, user + 1)) {
						
							switch (l[0]) {
							
								case 2:
								case 3:
								
									if (l[3] >= 0 && l[3] < players.length) players[l[3]].position[2]--;
									
									players[user].position[2]++;
								
									break;
								
								case 5:
								case 6:
								case 7:
								case 8:
								
									if (l[3] >= 0 && l[3] < players.length) players[l[3]].position[l[0] - 2]--;
									
									players[user].position[l[0] - 2]++;
									
									break;
								
								default:
								
									break;
								
							}
							
							canvas.drawTip(canvas.formatText(canvas.getString(40, 0), new String[] { canvas.getString(13, l[0]) }), null);
								
							players[user].items[item]--;
								
							return true;
							
						}
						
						return false;
						
					}
					
					canvas.drawTip(canvas.getString(40, 1), null);

					return false;
					
				}
					
				case 7: {
				
					byte[] l;
					
					if ((l = getTileInfo(players[user].state[0], players[user].state[1])) != null && l[0] >= 2 && l[0] <= 8 && l[0] != 4) {
						
						// Item 7 clears the building and frees the lot (layer 0 of 11), lowering
						// the old owner's count.
						if (setGridCell(l[1], l[2], 1, 0) && setGridCell(l[1], l[2], 0, 11)) {
						
							switch (l[0]) {
							
								case 2:
								case 3:
								
									if (l[3] >= 0 && l[3] < players.length) players[l[3]].position[2]--;
								
									break;
								
								case 5:
								case 6:
								case 7:
								case 8:
								
									if (l[3] >= 0 && l[3] < players.length) players[l[3]].position[l[0] - 2]--;
									
									break;
								
								default:
								
									break;
								
							}
							
							canvas.drawTip(canvas.getString(41, 0), null);
							
							players[user].items[item]--;
							
							return true;
							
						}
						
						return false;
						
					}
					
					canvas.drawTip(canvas.getString(51, 0), null);
					
					return false;
					
				}
					
				case 8:
				
					// Item 8 clears the user's status; the rent prompts use it to waive rent as
					// well.
					players[user].state[3] = 0;
				
					players[user].state[4] = 0;
				
					players[user].items[item]--;
				
					return true;
					
				case 9:
				
					// Item 9 is refused during a skip status; otherwise the next roll is replayed.
					if (players[user].state[4] == 1) return false;
					
					reloadPending = true;
				
					if (user == 0) canvas.drawTip(canvas.getString(42, 0), null);
				
					players[user].items[item]--;
				
					return true;
					
				default:
					
					break;
					
			}
			
		}
		
		return false;
		
	}
	
}
