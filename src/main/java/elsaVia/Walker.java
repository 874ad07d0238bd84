/*
 * Holds one player's piece on the board along with its money, hand and tile tallies, and drives it
 * through the GameBoard it is given. The constructor sizes the arrays and fixes the player kind in
 * state[5]. spawn or place then sets the grid cell and pixel position, and clear empties the tile
 * slots. On each tick walk moves the piece frame by frame while game.diceRolling is set and
 * pauseTicks remain, and takeTurn runs an automatic turn as a small state machine kept in
 * game.actionState. paint draws the current frame and any score change, and save and load stream
 * the same fields in the same order.
 */
package elsaVia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Walker 
{
	/**
	 * Two amounts set by spawn according to kind; walk can rebalance them so that entry 1 holds a
	 * third of the total.
	 */
	protected int[] purse;
	/**
	 * Entry 0 is set by spawn and entry 1 by the constructor's kind; takeTurn acts only when both
	 * are true.
	 */
	protected boolean[] ready;
	/**
	 * Sizes 14, 16 and 21; clear fills these with -1.
	 */
	protected byte[] hand;
	protected byte[] melds;
	protected byte[] discards;
	/**
	 * Two rows of three and three rows of four tallies; clear and place zero both.
	 */
	protected byte[][] tiles;
	protected byte[][] tileCounts;
	protected byte[] extras;
	/**
	 * Indices used here: 0 and 1 are grid column and row, 2 is direction 0..3, 5 is player kind,
	 * 10 is the animation frame, 11 is the frame-set index (-1 until place or walk sets it) and 12
	 * comes from place.
	 */
	protected byte[] state;
	protected byte[] items;
	/**
	 * Entries 0 and 1 are the pixel coordinates that paint and walk use.
	 */
	protected short[] position;
	/**
	 * Frame sets indexed by state[11]: the direction itself, or direction + 4 while walk is
	 * stepping.
	 */
	protected int[][] frames;
	/**
	 * Drawn as a signed number above the piece when nonzero; labelOffset moves that label
	 * vertically.
	 */
	protected byte scoreDelta;
	protected byte labelOffset;
	protected GameBoard game;
	protected boolean dirty;

	public Walker(GameBoard p_board, int p_positionSize, int p_stateSize, byte p_kind) 
        {
		this.scoreDelta = 0;
		this.labelOffset = 0;
		this.discards = new byte[21];
		this.melds = new byte[16];
		this.hand = new byte[14];
		this.tiles = new byte[][] {
			{ 0, 0, 0 },
			{ 0, 0, 0 }
		};
		this.tileCounts = new byte[][] {
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }
		};
		this.extras = new byte[] { 0, 0 };
		this.game = p_board;
		// Non-positive sizes fall back to defaults. A positive p_stateSize below 16 fails, because
		// state[15] is written below, and position needs at least 2 entries.
		if (p_positionSize <= 0) p_positionSize = 9;
		if (p_stateSize <= 0) p_stateSize = 19;
		this.position = new short[p_positionSize];
		this.state = new byte[p_stateSize];
		this.state[11] = -1;
		this.state[15] = 0;
		this.purse = new int[2];
		this.ready = new boolean[2];
		this.state[5] = p_kind;
		// Only kind 0 leaves ready[1] false here; kinds outside 0..3 keep Java's default of false
		// as well.
		switch (this.state[5]) {
			case 0: {
				this.ready[1] = false;
				break;
			}
			case 1: {
				this.ready[1] = true;
				break;
			}
			case 2: {
				this.ready[1] = true;
				break;
			}
			case 3: {
				this.ready[1] = true;
				break;
		}
		}
		this.items = new byte[10];
	}

	/**
	 * Advances at most one step per call and only while input is off, both ready flags hold, no
	 * pause ticks remain and flagBits[0] is a multiple of 5. actionState[0] moves from 0 through
	 * 3, with actionState[1] reset at each step, and case 3 or 4 returns it to 0.
	 */
	public final void takeTurn() 
        {
		if (!this.game.canvas.inputEnabled 
			&& this.ready[0] 
			&& this.ready[1] 
			&& this.game.pauseTicks <= 0 
			&& this.game.flagBits[0] % 5 == 0) 
                {
			switch (this.game.actionState[0]) {
				case 0: 
                                {
					byte[] captured;
					byte[] options;
					// Uses an item only when the tile under the piece has type 2..8 other than 4,
					// its entry 3 differs from this player's kind, and the player owns items.
					if ((captured = this.game.getTileInfo(this.state[0], this.state[1])) != null 
						&& captured[0] >= 2 
						&& captured[0] <= 8 
						&& captured[0] != 4 
						&& captured[3] != this.state[5] 
						&& (options = this.game.ownedItems(this.state[5])) != null) 
                                        {
						// nextInt() >>> 1 is never negative, so the remainder is a valid index;
						// for example, with 3 options it gives 0, 1 or 2.
						byte tile = options[(this.game.random.nextInt() >>> 1) % options.length];
						do {
							// Item 8 is not used; another is drawn. With a single option the loop
							// ends without using any item.
							if (tile != 8) 
                                                        {
								int side = -1;
								// Items 0..4 target side 0; any other item keeps -1, which selects
								// the shorter two-part message below.
								if (tile >= 0 && tile <= 4) side = 0;
								// Input stays enabled while the tip is built and shown, then is
								// turned off again after useItem.
								this.game.canvas.inputEnabled = true;
								String[] texts = new String[1];
								// The item list is loaded only when needed and is dropped again
								// after use at the end of this branch.
								if (this.game.itemList == null) {
									this.game.itemList = new Vector<>();
									this.game.canvas.loadFrames(0, this.game.itemList);
								}
								this.game.canvas.accessBits(this.game.itemList, tile, 0, 0, texts, false);
								if (tile >= 0 && tile <= 4) {
									String template = this.game.canvas.getString(29, 3);
									String[] parts = new String[] {
										this.game.canvas.getString(11, this.state[5]),
										this.game.canvas.getString(11, side),
										texts[0]
									};
									String msg = this.game.canvas.formatText(template, parts);
									this.game.canvas.drawTip(msg, null);
								} else {
									String template = this.game.canvas.getString(29, 2);
									String[] parts = new String[] {
										this.game.canvas.getString(11, this.state[5]),
										texts[0]
									};
									String msg = this.game.canvas.formatText(template, parts);
									this.game.canvas.drawTip(msg, null);
								}
								this.game.useItem(tile, this.state[5], (byte) side);
								this.game.itemList = null;
								this.game.canvas.inputEnabled = false;
								break;
							}
							tile = options[(this.game.random.nextInt() >>> 1) % options.length];
						} while (options.length != 1);
					}
					// The state moves on whether or not an item was used.
					this.game.actionState[0]++;
					this.game.actionState[1] = 0;
					break;
				}
				case 1: 
                                {
					// counts[t] totals column t over all three rows, so a tile kind counts if any
					// row holds it.
					byte[] counts = new byte[this.tileCounts[0].length];
					for (byte t = 0; t < this.tileCounts[0].length; t++) {
						counts[t] = 0;
						for (byte u = 0; u < this.tileCounts.length; u++) {
							byte[] row = this.tileCounts[u];
							counts[t] += row[t];
						}
					}
					byte pick = (byte) ((this.game.random.nextInt() >>> 1) % counts.length);
					byte[] info;
					// Placement needs a positive total, a tile owned by this player and placeTile
					// succeeding; only then is row 0 decremented.
					if (counts[pick] > 0 
						&& (info = this.game.getTileInfo(this.state[0], this.state[1])) != null 
						&& info[3] == this.state[5] 
						&& this.game.placeTile(this.state[0], this.state[1], pick)) {
						byte[] row = this.tileCounts[0];
						row[pick]--;
					}
					this.game.actionState[0]++;
					this.game.actionState[1] = 0;
					break;
				}
				case 2: 
                                {
					this.game.switchPlayer(this.state[5]);
					this.game.actionState[0]++;
					this.game.actionState[1] = 0;
					break;
				}
				case 3: 
                                {
					// While the menu is closed nothing changes, so this case waits across calls.
					if (this.game.menuOpen) {
						switch (this.game.actionState[1]) {
							case 0: {
								if (this.game.hintsActive) this.game.canvas.confirmSelection();
								this.game.actionState[1]++;
								break;
							}
							case 1: {
								// A kong's replacement tile was drawn by confirmSelection already.
								this.game.actionState[1]++;
								break;
							}
							case 2: {
								// Works on a copy so the hand itself is untouched while the
								// selected tile is merged in sorted order.
								byte[] copy = new byte[this.hand.length];
								System.arraycopy(this.hand, 0, copy, 0, copy.length);
								byte[] sorted = this.game.insertSorted(copy, this.game.selectedTile);
								byte count = 0;
								for (byte x = 0; x < sorted.length; x++) {
									if (sorted[x] >= 0 && sorted[x] < this.game.boardSize / 4) count++;
								}
								if (count > 0) {
									byte[] kept = new byte[count];
									for (byte x = 0; x < count; x++) {
										kept[x] = sorted[x];
									}
									// strike out runs, quads, triples and pairs from the sorted copy
									for (byte x = 0; x < kept.length - 2; x++) {
										if (kept[x] >= 0 && kept[x] < 21) {
											y_loop:
												for (byte y = (byte) (x + 1); y < kept.length; y++) {
													if (kept[y] >= 0 && kept[y] < 24 && kept[y] - kept[x] == 3) {
														for (byte z = (byte) (y + 1); z < kept.length; z++) {
															if (kept[z] >= 0 && kept[z] < 27 && kept[z] - kept[y] == 3) {
																kept[x] = -1;
																kept[y] = -1;
																kept[z] = -1;
																break y_loop;
															}
														}
													}
												}
										}
									}
									// Groups are struck out largest first: four equal values, then
									// three, then pairs, so a quad is not split into a triple and
									// a leftover.
									for (byte x = 0; x < kept.length - 3; x++) {
										if (kept[x] >= 0 && kept[x] < this.game.boardSize / 4 && kept[x] == kept[x + 1] && kept[x] == kept[x + 2] && kept[x] == kept[x + 3]) {
											for (byte y = x; y < x + 4; y++) {
												kept[y] = -1;
											}
										}
									}
									for (byte x = 0; x < kept.length - 2; x++) {
										if (kept[x] >= 0 && kept[x] < this.game.boardSize / 4 && kept[x] == kept[x + 1] && kept[x] == kept[x + 2]) {
											for (byte y = x; y < x + 3; y++) {
												kept[y] = -1;
											}
										}
									}
									for (byte x = 0; x < kept.length - 1; x++) {
										if (kept[x] >= 0 && kept[x] < this.game.boardSize / 4 && kept[x] == kept[x + 1]) {
											for (byte y = x; y < x + 2; y++) {
												kept[y] = -1;
											}
										}
									}
								}
								// The count is taken again from sorted, not from kept.
								count = 0;
								for (byte y = 0; y < sorted.length; y++) {
									if (sorted[y] >= 0 && sorted[y] < this.game.boardSize / 4) {
										count++;
									}
								}
								if (count > 0) {
									// indices records where the valid values sit in sorted; e.g.
									// sorted {-1, 3, 5} gives indices {1, 2} and count 2.
									byte[] indices = new byte[count];
									byte fill = 0;
									for (byte z = 0; z < sorted.length; z++) {
										if (sorted[z] >= 0 && sorted[z] < this.game.boardSize / 4) {
											indices[fill] = z;
											fill++;
										}
									}
									// Picks a random slot of indices.
									byte z = (byte) ((this.game.random.nextInt() >>> 1) % count);
									while (this.hand[z] < 0 || this.hand[z] >= this.game.boardSize / 4) {
										if (count == 1) {
											z = (byte) (this.hand.length - 1);
											break;
										}
										z = (byte) ((this.game.random.nextInt() >>> 1) % count);
									}
									this.game.takeFromDeck(this.state[5], indices[z]);
								} else {
									// With no valid value the call gets index 0.
									this.game.takeFromDeck(this.state[5], (byte) 0);
								}
								// The turn ends here: both counters reset before startTurn hands
								// play on.
								this.game.actionState[0] = 0;
								this.game.actionState[1] = 0;
								this.game.startTurn(this.state[5]);
								break;
							}
						}
						break;
					}
					break;
				}
				case 4: {
					this.game.actionState[0] = 0;
					this.game.actionState[1] = 0;
					break;
				}
			}
		}
	}

	/**
	 * Draws at position plus the board offset in scratchRect[6] and [7]; the frame index is capped
	 * at the last frame, so state[10] = 6 with four frames draws frame 3.
	 */
	final void paint(Graphics p_g, short[] p_rect) 
        {
		int px = this.position[0] + this.game.scratchRect[6];
		int py = this.position[1] + this.game.scratchRect[7];
		this.game.canvas.drawSpriteSet(p_g, this.frames[this.state[11]], px, py, Math.min(this.state[10], this.frames[this.state[11]].length - 1), -1, p_rect);
		if (this.scoreDelta != 0) 
                {
			String sign = this.scoreDelta > 0 ? "+" : "";
			String text = sign + this.scoreDelta;
			// The label moves left 3 pixels per character, so "+50" starts 9 pixels left of px,
			// and sits 24 pixels up plus labelOffset.
			this.game.canvas.drawDigits(p_g, px - text.length() * 3, py - 24 + this.labelOffset, text, false, p_rect);
		}
	}

	/**
	 * Returns a sort key: modes below 2 use pixel y; otherwise row * 100 + 100 - column, so row 2,
	 * column 5 gives 295 and later rows sort higher.
	 */
	final int depth(int p_mode) 
        {
		if (p_mode < 2) return this.position[1];
		return this.state[1] * 100 + 100 - this.state[0];
	}

	public final void spawn(byte p_kind) 
        {
		// Kinds outside 0..3 leave the purse as it was.
		switch (p_kind) {
                    case 0: 
                    {
                            this.purse[0] = 30000;
                            this.purse[1] = 0;
                            break;
                    }

                    case 1: 
                    {
                            this.purse[0] = 50000;
                            this.purse[1] = 0;
                            break;
                    }

                    case 2: 
                    {
                            this.purse[0] = 30000;
                            this.purse[1] = 10000;
                            break;
                    }

                    case 3: 
                    {
                            this.purse[0] = 40000;
                            this.purse[1] = 10000;
                            break;
                    }
		}
		for (byte idx = 0; idx < this.items.length; idx++) {
			this.items[idx] = 0;
		}
		// Entries 2 onwards count the player's lots and buildings, none at the start.
		for (byte idx = 2; idx < this.position.length; idx++) this.position[idx] = 0;
		this.ready[0] = true;
		// Random cells are drawn until the cell value is 6..10; column comes from grid[0].length
		// and row from grid.length.
		this.state[0] = (byte) ((this.game.random.nextInt() >>> 1) % this.game.grid[0].length);
		this.state[1] = (byte) ((this.game.random.nextInt() >>> 1) % this.game.grid.length);
		while (this.game.getCell(this.state[0], this.state[1], 0) < 6 || this.game.getCell(this.state[0], this.state[1], 0) > 10) {
			this.state[0] = (byte) ((this.game.random.nextInt() >>> 1) % this.game.grid[0].length);
			this.state[1] = (byte) ((this.game.random.nextInt() >>> 1) % this.game.grid.length);
		}
		this.state[4] = 0;
		// The starting direction follows the cell: 6 gives 2 or 3 ((n >>> 1) % 2 + 2), 7 gives 0
		// or 1, and 8 to 10 give any of 0..3.
		switch (this.game.getCell(this.state[0], this.state[1], 0)) {
			case 6: {
				this.state[2] = (byte) ((this.game.random.nextInt() >>> 1) % 2 + 2);
				break;
			}
			case 8:
			case 9:
			case 10: {
				this.state[2] = (byte) ((this.game.random.nextInt() >>> 1) % 4);
				break;
			}
			case 7: {
				this.state[2] = (byte) ((this.game.random.nextInt() >>> 1) % 2);
				break;
			}
		}
	}

	/**
	 * Reads fields in exactly the order save writes them; any change to one must be matched in the
	 * other. The number of ready flags comes from the existing array, not the stream.
	 */
	final void load(DataInputStream p_in) throws Exception 
        {
		this.position = (short[]) this.game.canvas.readArray(p_in, 0, 2);
		p_in.read(this.state);
		this.purse = (int[]) this.game.canvas.readArray(p_in, 0, 1);
		for (byte idx = 0; idx < this.ready.length; idx++) {
			this.ready[idx] = p_in.readBoolean();
		}
		p_in.read(this.discards);
		p_in.read(this.hand);
		p_in.read(this.melds);
		p_in.read(this.items);
		for (byte idx = 0; idx < this.tiles.length; idx++) {
			p_in.read(this.tiles[idx]);
		}
		for (byte idx = 0; idx < this.tileCounts.length; idx++) {
			p_in.read(this.tileCounts[idx]);
		}
		p_in.read(this.extras);
	}

	public final void clear() 
        {
		// -1 marks an empty slot. Position, state, purse and items are left as they are.
		for (byte idx = 0; idx < this.discards.length; idx++) this.discards[idx] = -1;
		for (byte idx = 0; idx < this.hand.length; idx++) this.hand[idx] = -1;
		for (byte idx = 0; idx < this.melds.length; idx++) this.melds[idx] = -1;
		// Tallies and extras are zeroed rather than set to -1.
		for (byte idx = 0; idx < this.tiles.length; idx++) {
			for (byte col = 0; col < this.tiles[idx].length; col++) {
				this.tiles[idx][col] = 0;
			}
		}
		for (byte idx = 0; idx < this.extras.length; idx++) this.extras[idx] = 0;
		for (byte idx = 0; idx < this.tileCounts.length; idx++) {
			for (byte col = 0; col < this.tileCounts[idx].length; col++) {
				this.tileCounts[idx][col] = 0;
			}
		}
	}

	/**
	 * Acts only when hand mode is off, this piece's player is current, dice are rolling and ticks
	 * remain; otherwise it resets the frame and animation. It always returns false.
	 */
	final boolean walk(int p_ticks, int p_mods) 
        {
		if (!this.game.canvas.handMode && this.state[5] == this.game.currentPlayer 
			&& this.game.diceRolling 
			&& this.game.pauseTicks > 0) 
                {
			// At the first frame of a resting phase, advance chooses the direction and raises
			// phase, so the next call steps frames.
			if (this.state[10] == 0 && this.game.phase == 0) 
                        {
				this.advance();
			} else 
                        {
				this.game.canvas.fastRepaint = true;
				this.state[11] = (byte) (this.state[2] + 4);
				byte len = (byte) this.frames[this.state[11]].length;
				this.game.phase = 1;
				// Each frame adds the direction vector, and every even frame adds one more pixel
				// per axis; a vector (2, 1) therefore moves (3, 2) on frame 2.
				if (this.state[10] + 1 < len) 
                                {
					this.state[10]++;
					this.position[0] += this.game.directions[this.state[2]][0];
					this.position[1] += this.game.directions[this.state[2]][1];
					if (this.state[10] % 2 == 0) 
                                        {
						if (this.game.directions[this.state[2]][0] > 0) this.position[0]++;
						else this.position[0]--;
						if (this.game.directions[this.state[2]][1] > 0) this.position[1]++;
						else this.position[1]--;
					}
					this.game.scrollTo(this.position[0], this.position[1], false, true);
				} else 
                                {
					// After the last frame the grid cell moves one step (0 column-1, 1 column+1, 2
					// row-1, 3 row+1) and the pixel position snaps to that cell.
					this.game.phase = 0;
					this.state[10] = 0;
					switch (this.state[2]) {
						case 0: {
							this.state[0]--;
							break;
						}
						case 1: {
							this.state[0]++;
							break;
						}
						case 2: {
							this.state[1]--;
							break;
						}
						case 3: {
							this.state[1]++;
							break;
						}
					}
					short[] pos = this.game.tilePixelPos(this.state[0], this.state[1], null);
					this.position[0] = pos[0];
					this.position[1] = pos[1];
					this.game.scrollTo(this.state[0], this.state[1], true, true);
					// One tick is used per cell; at zero the landing tile is applied, otherwise
					// the cell just entered is checked.
					this.game.pauseTicks--;
					if (this.game.pauseTicks <= 0) {
						this.game.canvas.fastRepaint = false;
						this.game.applyTile(this.state[5]);
					} else {
						this.state[11] = this.state[2];
						this.game.pendingAction = this.game.getTileInfo(this.state[0], this.state[1]);
						if (this.game.pendingAction != null) {
							// Type 4 stops the walk and opens the menu; kind 0 hands the tile to
							// handleAction, and other kinds split the purse so that 30000 and
							// 10000 become 26667 and 13333.
							if (this.game.pendingAction[0] == 4) {
								if (this.state[5] == 0) {
									this.game.handleAction((byte) 0, -1, this.game.pendingAction);
								} else {
									int total = this.purse[0] + this.purse[1];
									this.purse[1] = total / 3;
									this.purse[0] = total - this.purse[1];
								}
								this.game.canvas.resetInput();
								this.game.animFrame = 0;
								this.game.canvas.menuOpen = true;
							} else {
								this.advance();
							}
						}
					}
				}
			}
		} else {
			this.game.canvas.fastRepaint = false;
			this.state[11] = this.state[2];
			this.state[10] = 0;
		}
		return false;
	}

	/**
	 * The second argument of writeArray matches the one load passes to readArray for the same
	 * field.
	 */
	final void save(DataOutputStream p_out) throws Exception 
        {
		this.game.canvas.writeArray(p_out, this.position, 2);
		p_out.write(this.state);
		this.game.canvas.writeArray(p_out, this.purse, 1);
		for (byte idx = 0; idx < this.ready.length; idx++) {
			p_out.writeBoolean(this.ready[idx]);
		}
		p_out.write(this.discards);
		p_out.write(this.hand);
		p_out.write(this.melds);
		p_out.write(this.items);
		for (byte idx = 0; idx < this.tiles.length; idx++) {
			p_out.write(this.tiles[idx]);
		}
		for (byte idx = 0; idx < this.tileCounts.length; idx++) {
			p_out.write(this.tileCounts[idx]);
		}
		p_out.write(this.extras);
	}

	/**
	 * Zeroes the tallies, sets the cell, and writes the pixel position into position through
	 * tilePixelPos. state[11] takes the current direction, and frames is replaced only when a set
	 * is given.
	 */
	final void place(int p_x, int p_y, int[][] p_frames, int p_dir, int p_stateSize, byte[] p_meta) 
        {
		for (byte r = 0; r < this.tiles.length; r++) {
			for (byte col = 0; col < this.tiles[r].length; col++) {
				this.tiles[r][col] = 0;
			}
		}
		for (byte r = 0; r < this.tileCounts.length; r++) {
			for (byte col = 0; col < this.tileCounts[r].length; col++) {
				this.tileCounts[r][col] = 0;
			}
		}
		this.state[0] = (byte) p_x;
		this.state[1] = (byte) p_y;
		this.dirty = false;
		this.game.tilePixelPos(p_x, p_y, this.position);
		this.state[12] = (byte) p_stateSize;
		this.state[11] = this.state[2];
		if (p_frames != null) this.frames = p_frames;
	}

	/**
	 * Chooses the direction of the next step: when tryAllRotations succeeds it rotates by 3. On a
	 * special or unplaceable cell it draws random directions until one differs from the opposite
	 * of the current one, so the piece does not turn back, and snaps to the cell. Raising phase
	 * lets walk's next call step frames.
	 */
	private void advance() 
        {
		this.state[11] = this.state[2];
		if (this.game.tryAllRotations(this.state[0], this.state[1])) 
                {
			this.state[2] = this.game.rotate(this.state[2], (byte) 3);
		} else if (this.game.isSpecialTile(this.state[0], this.state[1]) || !this.game.canPlaceAt(this.state[0], this.state[1])) 
                {
			byte prev = this.game.opposite(this.state[2]);
			this.state[2] = (byte) ((this.game.random.nextInt() >>> 1) % 4);
			while (!this.game.canPlaceAt(this.state[0], this.state[1]) 
				|| prev == this.state[2]) {
				this.state[2] = (byte) ((this.game.random.nextInt() >>> 1) % 4);
			}
			short[] pos = this.game.tilePixelPos(this.state[0], this.state[1], null);
			this.position[0] = pos[0];
			this.position[1] = pos[1];
		}
		this.game.scrollTo(this.state[0], this.state[1], true, true);
		this.game.phase++;
	}
}
