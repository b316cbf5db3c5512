/*
 * Handles one player's protocol messages for a running game, one message per processMessage call.
 * The keyword read from the connection picks a private handler. A handler usually reads its
 * argument text, checks the player's turn phase, and parses and validates space-separated numbers
 * against the PlayerConnection, Game and Board. It then changes state, broadcasts the result and
 * moves the player to the next turn phase. Checked exceptions from a handler become numbered error
 * lines sent only to this player. Some handlers only store a choice on the player, such as
 * tentacle amounts, a parasitism target or a clamp mark, and later move, flee or eat calls use and
 * clear it.
 */
package unnamed;

import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Diese Klasse verarbeitet die Protokollnachrichten, die von einem Spieler
 * eingehen.
 *
 */
public class PlayerCommandHandler {

	/**
	 * Shared by all handler instances. Rejected input is logged at debug level, and reads that
	 * fail after their keyword was already recognised are logged at error level.
	 */
	private static Logger logger = Logger.getLogger(PlayerCommandHandler.class);
	/**
	 * Built over the player's socket in the constructor. It first yields the next keyword, then
	 * reads the same message through expect, readValue or readInt with that keyword.
	 */
	private MessageReader connection;
	private Game game;
	/**
	 * Taken from the game once in the constructor. Every later position, free-cell and nutrient
	 * query goes through this same reference.
	 */
	private Board board;
	/**
	 * The connection whose messages are handled here. It holds the turn phase, dice, genes, bio
	 * points, timers and the flags that one command leaves for a later one.
	 */
	private PlayerConnection player;

	/**
	 * Erzeugt einen neuen CommandHandler, der die naechste eingehende
	 * Nachricht des Spielers verarbeitet.
	 * 
	 * @param conn
	 *            Verbindung mit dem Spieler.
	 */
	public PlayerCommandHandler(PlayerConnection conn) {
		// Each handler gets its own reader, but game and board come from the connection. The
		// connection must therefore already belong to a game, because getBoard is called on it
		// right away.
		connection = new MessageReader(conn.getSocket());
		player = conn;
		game = conn.getGame();
		board = game.getBoard();
	}

	/**
	 * Verarbeitet die naechste eingegangene Nachricht.
	 * 
	 */
	public void processMessage() {
		try {
			// The keyword alone selects the branch. Every branch then reads the same message with
			// its own keyword, and most handlers do so before checking the phase, so the read
			// happens even when the command is later rejected.
			String cmd = connection.readCommand();

			// A null keyword leads only to cancelTimeout on the player. No handler runs and
			// nothing is sent back.
			if (cmd == null) {
				player.cancelTimeout();
			} else if (cmd.equals("ABMELDEN")) {
				logger.info("Spielerin " + player.getPlayerId()
						+ " meldet sich ab.");
				// The message is read before finish(true) is called, so the log line and the read
				// both happen before the player's connection is finished.
				connection.expect("ABMELDEN");
				player.finish(true);
			} else if (cmd.equals("PING")) {
				connection.expect("PING");
				// Liveness check: the reply goes only to this player and changes no game state.
				send("PONG");
			} else if (cmd.equals("SPIELFELD")) {
				connection.expect("SPIELFELD");
				// The fixed "5 5" in the header matches the 0..4 coordinate range that placeAmoeba
				// accepts. The board text sits between the header line and the SPIELFELD_ENDE
				// marker.
				send("SPIELFELD 5 5\n" + board.toString() + "SPIELFELD_ENDE");
			} else if (cmd.equals("SPIELFELD2")) {
				connection.expect("SPIELFELD2");
				// Same frame as SPIELFELD, but the body comes from board.formatGrid() instead of
				// board.toString().
				send("SPIELFELD2 5 5\n" + board.formatGrid() + "SPIELFELD_ENDE");
			} else if (cmd.equals("UMWELTKARTE")) {
				connection.expect("UMWELTKARTE");
				// Replies with the current environment card, the same card whose drift direction
				// move and whose ozone value compensateDefects read.
				send("UMWELTKARTE " + game.getEnvironmentCard().toString());
			} else if (cmd.equals("TELNET_STATUS")) {
				connection.expect("TELNET_STATUS");
				// The player description text from the game is sent back unchanged and without a
				// keyword prefix.
				send(game.describePlayers());
			} else if (cmd.equals("STATUS")) {
				connection.expect("STATUS");
				// Like TELNET_STATUS, the reply is whatever buildStatus returns, with no prefix
				// added here.
				send(game.buildStatus());
			} else if (cmd.equals("GEN_ANZAHL")) {
				// All command branches share this pattern: the handler throws a checked exception,
				// and the branch maps its type to a numeric code, with or without the exception
				// text. The reply goes only to this player; other players see nothing of a
				// rejected command.
				try {
					genCount();
				} catch (ForbiddenInputException ef) {
					// A non-numeric or forbidden gene number from readInt and a disabled gene
					// index both answer with code 22. GEN_BESCHREIBUNG maps the same read failure
					// to code 14 instead.
					send(ServerConstants.errorMessageWithText(22,ef.getMessage()));
				} catch (GameRuleException ex) {
					send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
				}
			} else if (cmd.equals("BEREIT")) {
				try {
					ready();
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
				}
			} else if (cmd.equals("POSITION")) {
				try {
					setPosition();
				} catch (FormatException ex) {
					send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
				} catch (GameRuleException ex) {
					send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
				}
			} else if (cmd.equals("BEWEGEN")) {
				try {
					// BEWEGEN maps the largest set of failures: wrong phase 17, bad numbers 14,
					// out-of-range values 22, a direction not allowed 32, wrong amoeba 1, a second
					// attempt without rolling 20, and too few bio points 18.
					move();
				} catch (MissingParameterException ex) {
					send(ServerConstants.errorMessageWithText(21,ex.getMessage()));
				} catch (FormatException ex) {
					send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
				} catch (GameRuleException ex) {
					send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
				} catch (InvalidDirectionException ex) {
					send(ServerConstants.errorMessageWithText(32,ex.getMessage()));
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
				} catch (SettingException ex) {
                                    // SettingException, raised whenever the named amoeba is not
                                    // the player's current one, is answered with code 1 and no
                                    // text in every branch that catches it.
                                    send(ServerConstants.errorMessage(1));
                                } catch (NotRolledException ex) {
					send(ServerConstants.errorMessageWithText(20,ex.getMessage()));
				} catch (InvalidInputException ex) {
					send(ServerConstants.errorMessageWithText(18,ex.getMessage()));
                                }
			} else if (cmd.equals("WUERFELN")) {
				try {
					rollDice();
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
				} catch (InvalidInputException ex) {
					send(ServerConstants.errorMessageWithText(18,ex.getMessage()));
				} catch (AlreadyRolledException ex) {
					send(ServerConstants.errorMessageWithText(24,ex.getMessage()));
				}
			} else if (cmd.equals("FRESSEN")) {
				try {
					eat();
				} catch (MissingParameterException ex) {
					send(ServerConstants.errorMessageWithText(21,ex.getMessage()));
				} catch (FormatException ex) {
					send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
				} catch (GameRuleException ex) {
					send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
				} catch (OwnColorEatException ex) {
					// Eating one's own colour is answered with code 7 alone, without the exception
					// text.
					send(ServerConstants.errorMessage(7));
                                } catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
				} catch (SufficientNutrientsException ex) {
					send(ServerConstants.errorMessageWithText(12,ex.getMessage()));
				} catch (OverEatingException ex) {
					send(ServerConstants.errorMessageWithText(33,ex.getMessage()));
                                }
			} else if (cmd.equals("FLUCHT")) {
				try {
					// FLUCHT adds codes 10 (missing gene), 37 (no flight left) and 20 (no roll) to
					// the move codes, and maps an unaffordable direction change to 18.
					flee();
				} catch (MissingParameterException ex) {
					send(ServerConstants.errorMessageWithText(21,ex.getMessage()));
				} catch (FormatException ex) {
					send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
				} catch (GameRuleException ex) {
					send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
				} catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
				} catch (IllegalActionException ex) {
					send(ServerConstants.errorMessageWithText(10, ex.getMessage()));
				} catch (InvalidDirectionException ex) {
					send(ServerConstants.errorMessageWithText(32,ex.getMessage()));
				} catch (NotRolledException ex) {
					send(ServerConstants.errorMessageWithText(20,ex.getMessage()));
				} catch (EscapedException ex) {
					send(ServerConstants.errorMessageWithText(37,ex.getMessage()));
				} catch (InvalidInputException ex) {
					send(ServerConstants.errorMessageWithText(18,ex.getMessage()));
                                }
			} else if (cmd.equals("UEBERLEBENSKAMPF")) {
				try {
					// UEBERLEBENSKAMPF uses 31 for an attack the rules refuse, 2 for a target not
					// on the attacker's cell, and 10 for lacking a fighting gene.
					survivalFight();
				} catch (MissingParameterException ex) {
					send(ServerConstants.errorMessageWithText(21,ex.getMessage()));
				} catch (FormatException ex) {
					send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
				} catch (GameRuleException ex) {
					send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
				} catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
				} catch (BadArgumentException ex) {
					send(ServerConstants.errorMessageWithText(31,ex.getMessage()));
				} catch (InvalidInputException ex) {
					send(ServerConstants.errorMessageWithText(18,ex.getMessage()));
				} catch (IllegalActionException ex) {
					send(ServerConstants.errorMessageWithText(10,ex.getMessage()));
				} catch (NotAllowedException ex) {
					send(ServerConstants.errorMessageWithText(2,ex.getMessage()));
                                }
			} else if (cmd.equals("AMOEBE_SETZEN")) {
				try {
					// AMOEBE_SETZEN answers an occupied or disallowed cell with 25 and an amoeba
					// already on the board with 3.
					placeAmoeba();
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
				} catch (MissingParameterException ex) {
					send(ServerConstants.errorMessageWithText(21,ex.getMessage()));
				} catch (FormatException ex) {
					send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
				} catch (GameRuleException ex) {
					send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
				} catch (InvalidInputException ex) {
					send(ServerConstants.errorMessageWithText(18,ex.getMessage()));
				} catch (UnknownStateException ex) {
					send(ServerConstants.errorMessageWithText(25,ex.getMessage()));
				} catch (AmoebaPresentException ex) {
					send(ServerConstants.errorMessageWithText(3,ex.getMessage()));
                                }
			} else if (cmd.equals("AMOEBE_SETZEN_ENDE")) {
				try {
					endPlacing();
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                                }
			} else if (cmd.equals("GEN_KAUFEN")) {
				try {
					buyGenes();
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
				} catch (ForbiddenInputException ex) {
					// In GEN_KAUFEN several exceptions answer with a code only (30, 11, 6, 18,
					// 21), so any message text they carry is not sent. The rest send their text
					// along.
					send(ServerConstants.errorMessage(30));
				} catch (FormatException ex) {
					send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
				} catch (UnknownGeneException ex) {
					send(ServerConstants.errorMessage(11));
				} catch (DuplicateGeneException ex) {
					send(ServerConstants.errorMessage(6));
				} catch (InvalidInputException ex) {
					send(ServerConstants.errorMessage(18));
				} catch (GameRuleException ex) {
					send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
				} catch (MissingParameterException ex) {
					send(ServerConstants.errorMessage(21));
				} catch (IllegalActionException ex) {
					send(ServerConstants.errorMessageWithText(10,ex.getMessage()));
				} catch (NoPlayersException ex) {
					send(ServerConstants.errorMessageWithText(9,ex.getMessage()));
                                }
			} else if (cmd.equals("PARASITISMUS")) {
				try {
					// PARASITISMUS stores a choice only. The errors here concern validation of the
					// colour, the amoeba and the opponent's bio points.
					parasitize();
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                                } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                                } catch (GameRuleException ex) {
                                    send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
                                } catch (MissingParameterException ex) {
                                    send(ServerConstants.errorMessage(21));
                                } catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
                                } catch (NotAllowedException ex) {
                                    send(ServerConstants.errorMessage(2));
                                } catch (InvalidInputException ex) {
                                    send(ServerConstants.errorMessageWithText(18, ex.getMessage()));
                                } catch (IllegalActionException ex) {
                                    send(ServerConstants.errorMessageWithText(10,ex.getMessage()));
                                }
                        } else if (cmd.equals("AGGRESSION")) {
				try {
					// AGGRESSION failures cover phase, argument count, numbers, slot validity, the
					// target's presence on the same cell and the one bio point it costs.
					aggress();
				} catch (FrameMessageException ex) {
					send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                                } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                                } catch (GameRuleException ex) {
                                    send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
                                } catch (MissingParameterException ex) {
                                    send(ServerConstants.errorMessage(21));
                                } catch (NotAllowedException ex) {
                                    send(ServerConstants.errorMessage(2));
                                } catch (InvalidInputException ex) {
                                    send(ServerConstants.errorMessageWithText(18, ex.getMessage()));
                                }
                    } else if (cmd.equals("KEINE_AGGRESSION")) {
                            try {
                                    noAggression();
                            } catch (FrameMessageException ex) {
                                    send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                            }
                    } else if (cmd.equals("KEINE_ZWEITE_BEWEGUNG")) {
                            try{
                                    // MustMoveException (code 34) is raised when the player
                                    // already rolled and tries to skip the second move.
                                    noSecondMove();
                            } catch (FrameMessageException ex) {
                                    send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                            } catch (MustMoveException ex) {
                                    send(ServerConstants.errorMessageWithText(34,ex.getMessage()));
                            } catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
                            } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                            }
                    } else if (cmd.equals("KEINE_FLUCHT")) {
                            try {
                                    // KEINE_FLUCHT and KEINE_VERTEIDIGUNG below answer the same
                                    // phase-9 decision as FLUCHT and VERTEIDIGUNG, so they share
                                    // codes 10, 37 and 38 with them.
                                    noFlight();
                            }catch (FrameMessageException ex) {
                                    send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                            } catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
                            } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                            } catch (IllegalActionException ex) {
                                    send(ServerConstants.errorMessageWithText(10,ex.getMessage()));
                            } catch (EscapedException ex) {
                                    send(ServerConstants.errorMessageWithText(37,ex.getMessage()));
                            }
                    } else if (cmd.equals("KEINE_VERTEIDIGUNG")) {
                            try {
                                    noDefense();
                            } catch (FrameMessageException ex) {
                                    send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                            } catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
                            } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                            } catch (AlreadyDefendedException ex) {
                                    send(ServerConstants.errorMessageWithText(38,ex.getMessage()));
                            } catch (MissingParameterException ex) {
                                    send(ServerConstants.errorMessage(21));
                            } catch (IllegalActionException ex) {
                                    send(ServerConstants.errorMessageWithText(10,ex.getMessage()));
                            }
                    } else if (cmd.equals("NACHRICHT")) {
                            // readValue sits outside the inner try here. A ForbiddenInputException
                            // from reading falls through to the outer catch, which only logs,
                            // while one from checkNotForbidden on the text answers with code 30.
                            String msg = connection.readValue("NACHRICHT");
                            try {
                                    ServerConstants.checkNotForbidden(msg);
                                    // The cut happens after the forbidden check. For example, a
                                    // 100-character message is checked whole, then only its first
                                    // 70 characters are broadcast.
                                    if (msg.length() > 70) {
                                            msg = msg.substring(0,70);
                                    }
                                    // The broadcast prefixes the text with the sender's player id,
                                    // so receivers see "NACHRICHT <id> <text>".
                                    game.broadcast("NACHRICHT "+player.getPlayerId()+" "+msg);
                            } catch (ForbiddenInputException ex) {
                                    send(ServerConstants.errorMessageWithText(30,ex.getMessage()));
                            }
                    } else if (cmd.equals("PRIVAT_NACHRICHT")) {
                            try {
                                    sendPrivateMessage();
                            } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                            } catch (MissingParameterException ex) {
                                    send(ServerConstants.errorMessage(21));
                            } catch (GameRuleException ex) {
                                    send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
                            }
                    } else if (cmd.equals("GEN_BESCHREIBUNG")) {
                           // number is only assigned in the try. The catch therefore sends code 14
                           // and returns from processMessage at once, skipping the description
                           // lookup.
                           int number;
                            try {
                                    number = connection.readInt("GEN_BESCHREIBUNG");
                            } catch (ForbiddenInputException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                                    return;
                            }
                            // The index is checked before GeneCatalog.getGene is called, so a
                            // disabled or out-of-range number gets code 22 with a fixed text
                            // instead of a lookup.
                            if (!GameInfo.isEnabledIndex(number)) {
                                    send(ServerConstants.errorMessageWithText(22,"Gennummer ungueltig"));
                            } else {
                                    send("GEN_BESCHREIBUNG "+number+" "+GeneCatalog.getGene(number).getDescription());
                            }
                    } else if (cmd.equals("DEFEKT_AUSGLEICHEN")) {
                            try {
                                    compensateDefects();
                            } catch (FrameMessageException ex) {
                                    send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                            } catch (GameRuleException ex) {
                                    send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
                            } catch (IllegalActionException ex) {
                                    send(ServerConstants.errorMessageWithText(10,ex.getMessage()));
                            } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                            } catch (DuplicateGeneException2 ex) {
                                    send(ServerConstants.errorMessageWithText(5,ex.getMessage()));
                            } catch (InvalidInputException ex) {
                                    send(ServerConstants.errorMessageWithText(18,ex.getMessage()));
                            }
                    } else if (cmd.equals("VERTEIDIGUNG")) {
                            try{
                                    defend();
                            } catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
                            } catch (InvalidInputException ex) {
                                    send(ServerConstants.errorMessageWithText(18,ex.getMessage()));
                            } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                            } catch (FrameMessageException ex) {
                                    send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                            } catch (MissingParameterException ex) {
                                    send(ServerConstants.errorMessageWithText(21,ex.getMessage()));
                            } catch (IllegalActionException ex) {
                                    send(ServerConstants.errorMessageWithText(10,ex.getMessage()));
                            } catch (AlreadyDefendedException ex) {
                                    send(ServerConstants.errorMessageWithText(38,ex.getMessage()));
                            }
                    } else if (cmd.equals("KLAMMERN")) {
                            try {
                                    clamp();
                            } catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
                            } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                            } catch (FrameMessageException ex) {
                                    send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                            } catch (MissingParameterException ex) {
                                    send(ServerConstants.errorMessageWithText(21,ex.getMessage()));
                            } catch (GameRuleException ex) {
                                    send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
                            } catch (IllegalActionException ex) {
                                    send(ServerConstants.errorMessageWithText(10,ex.getMessage()));
                            }
                    } else if (cmd.equals("NICHT_KLAMMERN")) {
                            try {
                                    noClamp();
                            } catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
                            } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                            } catch (FrameMessageException ex) {
                                    send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                            } catch (MissingParameterException ex) {
                                    send(ServerConstants.errorMessageWithText(21,ex.getMessage()));
                            } catch (GameRuleException ex) {
                                    send(ServerConstants.errorMessageWithText(22,ex.getMessage()));
                            } catch (IllegalActionException ex) {
                                    send(ServerConstants.errorMessageWithText(10,ex.getMessage()));
                            }
                    } else if (cmd.equals("TENTAKEL")) {
                            try {
                                    tentacle();
                            } catch (SettingException ex) {
                                    send(ServerConstants.errorMessage(1));
                            } catch (FormatException ex) {
                                    send(ServerConstants.errorMessageWithText(14,ex.getMessage()));
                            } catch (FrameMessageException ex) {
                                    send(ServerConstants.errorMessageWithText(17,ex.getMessage()));
                            } catch (MissingParameterException ex) {
                                    send(ServerConstants.errorMessageWithText(21,ex.getMessage()));
                            } catch (IllegalActionException ex) {
                                    send(ServerConstants.errorMessageWithText(10,ex.getMessage()));
                            } catch (TooManyNutrientsException ex) {
                                    send(ServerConstants.errorMessageWithText(35,ex.getMessage()));
                            } catch (InvalidMoveException ex) {
                                    send(ServerConstants.errorMessageWithText(19,ex.getMessage()));
                            } catch (AlreadyChosenException ex) {
                                    send(ServerConstants.errorMessageWithText(36,ex.getMessage()));
                            }
                    } else if (cmd.trim().length() == 0) {
                            // Leere Nachricht: nur verwerfen.
                            connection.expect(cmd);
                    } else {
                            // An unknown keyword is echoed back with code 30 and logged. The
                            // message is then read with its own keyword, as every other branch
                            // does.
                            send(ServerConstants.errorMessageWithText(30,cmd));
                            logger.debug("Ungueltige Nachricht empfangen: "+cmd);
                            connection.expect(cmd);
                    }
            } catch (ForbiddenInputException ex) {
                    // Reached only when a branch reads with its keyword outside a handler's own
                    // catch (ABMELDEN, PING, the board and status queries, NACHRICHT) and the read
                    // throws. It is logged, and the player gets no reply.
                    logger.error("Ganz seltsam: Da sollte eine Nachricht akzeptiert werden, die gar nicht gesendet wurde");
            }
	}

    /**
     * Sendet eine Nachricht an einen bestimmten Spieler. Das Format ist
     * PRIVAT_NACHRICHT zielfarbe msg
     * @throws unnamed.MissingParameterException
     * @throws unnamed.FormatException
     * @throws unnamed.GameRuleException
     */
    private void sendPrivateMessage() throws MissingParameterException, FormatException, GameRuleException {
        String pars;
        try {
                // Expected text is "<target colour> <words...>". If the read fails, the method
                // logs and returns without any reply.
                pars = connection.readValue("PRIVAT_NACHRICHT");
        } catch (ForbiddenInputException ex) {
                logger.error("Huch?!");
                return;
        }

        // Splitting on single spaces makes args[0] the target and the rest the message. For
        // example, "2 Hallo du" gives target 2 and text "Hallo du". A bare colour with no text is
        // rejected with MissingParameterException.
        String[] args = pars.split(" ");
        if (args.length < 2) {
            throw new MissingParameterException();
        }
        int target;
        try {
            target = Integer.parseInt(args[0]);
        } catch (NumberFormatException ne) {
            throw new FormatException("Zielfarbe ist keine Zahl.");
        }

        // The slot must be occupied before game.getPlayer(target) is used at the end. A colour
        // that parses but has no player gives GameRuleException, code 22.
        if (!game.isSlotFilled(target)) {
            throw new GameRuleException("Ungueltige Farbe. (Vielleicht ist die nicht vorhanden?)");
        }

        String text = args[1];
        int i;
        try {
            // checkNotForbidden sees args[1] before the later words are appended. A rejection is
            // answered here with code 30 because this method does not declare
            // ForbiddenInputException.
            ServerConstants.checkNotForbidden(text);
        } catch (ForbiddenInputException ex) {
           send(ServerConstants.errorMessageWithText(30, ex.getMessage()));
           return;
        }
        // Joining with single spaces restores the original spacing inside the text, since split
        // keeps empty strings between consecutive spaces. Trailing spaces are dropped by split.
        for (i = 2; i < args.length; i++) {
            text += " " + args[i];
        }
        // ggf. abschneiden
        if (text.length() > 70) {
            // Same 70-character limit as public NACHRICHT messages.
            text = text.substring(0, 70);
        }
        // Delivered only to the target's connection, tagged with the sender's id. The sender gets
        // no confirmation line.
        game.getPlayer(target).sendLine("PRIVAT_NACHRICHT " + player.getPlayerId() + " " + text);
    }

	/**
	 * Verarbeitet das Senden einer Bereitschaft. Erzeugt RAHMENNACHRICHT,
	 * wenn die Spielerin sich gerade nicht bereit melden darf.
	 * @throws unnamed.FrameMessageException
	 */
	private void ready() throws FrameMessageException {
		try {
			// The message is read before the phase check, so a BEREIT in the wrong phase is still
			// read and then answered with code 17.
			connection.expect("BEREIT");
		} catch (ForbiddenInputException ex) {
			logger.error("Falsche Nachricht?!");
			return;
		}

		// Only phase 21 accepts readiness. The broadcast goes out first, then the player moves to
		// phase 22, so a second BEREIT is refused.
		if (player.getTurnPhase() != 21) {
			throw new FrameMessageException("Noe, ist nicht drin.");
		}

		game.broadcast("BEREIT "+player.getPlayerId());
		player.setTurnPhase(22);
	}

	/**
	 * Verarbeitet das Setzen einer Position.
	 * @throws unnamed.FormatException
	 * @throws unnamed.GameRuleException
	 * @throws unnamed.FrameMessageException
	 */
	private void setPosition() throws FormatException, GameRuleException, FrameMessageException {
		String num;
		try {
			// The whole argument text is parsed as one number. "3 4" fails parseInt and becomes a
			// FormatException with code 14.
			num = connection.readValue("POSITION");
		} catch (ForbiddenInputException ex) {
			logger.error("Falsche Nachricht?!");
			return;
		}

		// Only phase 19 accepts a position. It is checked after reading and before parsing, so
		// even a malformed value gets the phase error first.
		if (player.getTurnPhase() != 19) {
			logger.debug("Spielerin darf gerade keine Position waehlen.");
			throw new FrameMessageException("Du darfst gerade keine Position waehlen.");
		}

		int r;
		try {
			r = Integer.parseInt(num);
		} catch (NumberFormatException ne) {
			logger.debug("Position ist keine Zahl.");
			throw new FormatException("Position ist keine Zahl.");
		}

		// Valid positions run from 0 to getMaxPlayers()-1. With four players, 0 to 3 are accepted
		// and 4 gets GameRuleException.
		if (r < 0 || r >= game.getMaxPlayers()) {
			logger.debug("Position ungueltig");
			throw new GameRuleException("Position ungueltig");
		} else if (game.isPositionTaken(r)) {
			logger.debug("Position ungueltig (schon belegt)");
			throw new GameRuleException("Position ungueltig (schon belegt)");
		} else {
			// The position is stored and the phase advances to 20. Nothing is broadcast here.
			player.setPosition(r);
			player.setTurnPhase(20);
		}
	}

	/**
	 * Verarbeitet das Setzen einer Amoebe.
     * @throws unnamed.FrameMessageException
     * @throws unnamed.MissingParameterException
     * @throws unnamed.FormatException
     * @throws unnamed.GameRuleException
     * @throws unnamed.UnknownStateException
     * @throws unnamed.InvalidInputException
     * @throws unnamed.AmoebaPresentException
	 */
	private void placeAmoeba() throws FrameMessageException, MissingParameterException, FormatException, GameRuleException, UnknownStateException, InvalidInputException, AmoebaPresentException {
		String pars;
		try {
			// Expected text is "<amoeba> <x> <y>". A failed read logs and returns silently.
			pars = connection.readValue("AMOEBE_SETZEN");
		} catch (ForbiddenInputException ex) {
			logger.error("Falsche Nachricht?!");
			return;
		}

		// Three phases accept placement. Phase 4 sets must, phase 6 sets pick, and phase 3 is the
		// repeatable, paid placement that only AMOEBE_SETZEN_ENDE finishes.
		if (player.getTurnPhase() != 3 &&
			player.getTurnPhase() != 4 &&
			player.getTurnPhase() != 6) {
			logger.debug("Spielerin darf gerade keine Amoebe setzen.");
			throw new FrameMessageException("Du darfst gerade keine Amoebe einsetzen");
		}

		boolean must = (player.getTurnPhase() == 4);
		boolean pick = (player.getTurnPhase() == 6);

		// Exactly three parts are required. Two or four parts give MissingParameterException, code
		// 21.
		String[] args = pars.split(" ");
		if (args.length != 3) {
			throw new MissingParameterException();
		}

		int r;
		try {
			r = Integer.parseInt(args[0]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Die Amoebennummer ist keine Zahl.");
		}
		// The range check comes before player.getAmoeba(r), so the lookup only sees a number that
		// Piece accepts.
		if (!Piece.isValidNumber(r)) {
			throw new GameRuleException("Die Amoebennummer ist zu klein oder zu gross.");
		}

		// An amoeba already standing on the board cannot be placed again; the reply is code 3.
		if (player.getAmoeba(r).isOnBoard()) {
			throw new AmoebaPresentException();
		}

		int x;
		int y;
		try {
			x = Integer.parseInt(args[1]);
			y = Integer.parseInt(args[2]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Eine der Kordinaten ist keine Zahl.");
		}

		// Coordinates must lie in 0..4 on both axes, the 5x5 size announced in the SPIELFELD
		// header.
		if (x < 0 || y < 0 || x >= 5 || y >= 5) {
			throw new GameRuleException("Koordinaten ungueltig.");
		} else if ((must || pick) && !board.isFree(x, y)) {
			throw new UnknownStateException("Das Spielfeldchen ist nicht frei oder existiert nicht.");
		} else {
			// Both flags are computed before moveAmoebaTo, so they describe the board without this
			// amoeba. noAmoeba marks a player with no ready amoeba yet, and canSpread receives
			// both flags.
			boolean noAmoeba = !player.anyAmoebaReady();
			boolean singleAmoeba = (player.countReadyAmoebas() == 1);
			if (!must && !pick &&
				!board.canSpread(x, y, player.getPlayerId(), noAmoeba, singleAmoeba)) {
				throw new UnknownStateException("Auf dieses Spielfeldchen darfst du keine Amoebe setzen.");
			}

			// Only phase-3 placements by a player who already has a ready amoeba cost bio points.
			// The first amoeba is free.
			if (!must && !pick && !noAmoeba) {
				// Price is 6 bio points, or 4 with gene 15. For example, a player with 5 points
				// and no gene 15 fails removeBioPoints(6) and gets code 18. The board is not
				// touched, because the move comes after payment.
				int cost = 6;
				try {
					if (player.hasGene(15)) {
						cost = 4;
					}

					player.removeBioPoints(cost);
				} catch (InvalidInputException ex) {
					throw new InvalidInputException("Das kannst du dir nicht leisten.");
				}
			}

			// The piece is placed only after every check and payment have passed, then announced
			// to all players with colour, number and coordinates.
			board.moveAmoebaTo(player.getPlayerId(), r, x, y);

			game.broadcast("AMOEBE_SETZEN "+player.getPlayerId()+" "+r+" "+x+" "+y);

			// With more than three players, a forced (phase 4) placement damages the new amoeba
			// right after it is placed.
			if (must && game.getMaxPlayers() > 3) {
				game.damageAmoeba(player.getPlayerId(), r);
			}

			// Must and pick placements allow only one amoeba. The end is broadcast and the phase
			// set to 5 here, with no AMOEBE_SETZEN_ENDE from the player.
			if (must || pick) {
				game.broadcast("AMOEBE_SETZEN_ENDE "+player.getPlayerId());
				player.setTurnPhase(5);
			}
		}
	}

	/**
	 * Verarbeitet die Nachricht, dass Spielerin nicht mehr setzen will.
	 * @throws unnamed.FrameMessageException
	 */
	private void endPlacing() throws FrameMessageException {
		try {
			// readValue is used rather than expect, and any argument text after the keyword is
			// ignored.
			connection.readValue("AMOEBE_SETZEN_ENDE");
		} catch (ForbiddenInputException ex) {
			logger.error("Falsche Nachricht?!");
			return;
		}

		// Only phase 3 can be ended by the player. Phases 4 and 6 end inside placeAmoeba.
		if (player.getTurnPhase() != 3) {
			logger.debug("Spielerin darf gerade gar keine Amoeben setzen.");
			throw new FrameMessageException("Du darfst doch gerade gar keine Amoeben einsetzen?!");
		}

		// Everyone is told this player's placement is over before the phase moves on to 5.
		game.broadcast("AMOEBE_SETZEN_ENDE "+player.getPlayerId());
		player.setTurnPhase(5);
	}

	/**
	 * Verarbeitet das Bewegen einer Amoebe.
	 * @throws unnamed.MissingParameterException
	 * @throws unnamed.FormatException
	 * @throws unnamed.GameRuleException
	 * @throws unnamed.InvalidDirectionException
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.SettingException
     * @throws unnamed.NotRolledException
     * @throws unnamed.InvalidInputException
	 */
	private void move() throws MissingParameterException, FormatException, GameRuleException, InvalidDirectionException, FrameMessageException, SettingException, NotRolledException, InvalidInputException {
		String pars;
		try {
			// Expected text is "<amoeba> <direction>". On a read failure the method logs at debug
			// level and returns without a reply.
			pars = connection.readValue("BEWEGEN");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die fuer das Bewegen/Treiben.");
			return;
		}

		// Only phase 7 accepts BEWEGEN. Flight in phase 9 goes through flee instead.
		if (player.getTurnPhase() != 7) {
			throw new FrameMessageException("Du darfst dich jetzt gerade nicht bewegen.");
		}

		// Exactly two parts are required; anything else is code 21.
		String[] args = pars.split(" ");
		if (args.length != 2) {
			throw new MissingParameterException();
		}
		int r;
		try {
			r = Integer.parseInt(args[0]);
		} catch (NumberFormatException ne) {
			logger.debug("Amoebennummer war keine Zahl.");
			throw new FormatException("Amoebennummer war keine Zahl.");
		}
		if (!Piece.isValidNumber(r)) {
			logger.debug("Amoebennummer passt nicht.");
			throw new GameRuleException("Amoebennummer passt nicht.");
		}

		// A valid number that is not the player's current amoeba gives SettingException, answered
		// with code 1.
		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		int i = -1;
		try {
			i = Integer.parseInt(args[1]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Richtung war keine Zahl.");
		}
		// Directions are 1 to 5. Value 5 has a special role below when the amoeba is blocked.
		if (i < 1 || i > 5) {
			logger.debug("Richtung passt nicht.");
			throw new GameRuleException("Richtung passt nicht.");
		}

		// The drift direction is read on every move but only used when the player has not rolled.
		int drift = game.getEnvironmentCard().getDriftDirection();
		// After a roll, the direction must be allowed by the dice through canMove. The exception
		// is direction 5 when the rolled direction is blocked or the player has gene 10. For
		// example, with diceA 3, no gene 1, not blocked and no gene 10, direction 5 passes only if
		// canMove allows it, meaning gene 17.
		if (player.getRolled()) {
			// Der Spieler hat gewuerfelt, kann also in die
			// gewuerfelten Richtungen gehen.
			boolean blocked = board.isBlocked(player.getPlayerId(), r, player.getDiceA());
			// With gene 1 the second die also counts, and the amoeba is treated as blocked if
			// either rolled direction is blocked.
			if (player.hasGene(1)) {
				blocked = blocked || board.isBlocked(player.getPlayerId(), r, player.getDiceB());
			}
			boolean skip = blocked || player.hasGene(10);
			if (!skip || i != 5) {
				if (!canMove(i, true)) {
					throw new InvalidDirectionException("Diese Richtung hast du nicht gewuerfelt.");
				}
			}
		} else if (player.getMoveRetry()) {
			throw new NotRolledException();
		} else {
			// Without a roll the amoeba must follow the drift. For example, drift 2 and direction
			// 3 is refused with code 32 unless the player has gene 17. Then it costs 1 bio point,
			// or nothing with gene 8. Direction 5 is free when the drift cell is blocked or with
			// gene 10.
			boolean blocked = board.isBlocked(player.getPlayerId(), r, drift);
			boolean skip = (blocked || player.hasGene(10));
			if (!skip || i != 5) {
				if (i != drift) {
					if (player.hasGene(17)) {
						if (!player.hasGene(8)) {
							try {
								player.removeBioPoints(1);
							} catch (InvalidInputException ex) {
								throw new InvalidInputException("Das kannst du dir nicht leisten.");
							}
						}
					} else {
						throw new InvalidDirectionException("In diese Richtung darfst du nicht gehen.");
					}
				}
			}
		}

		// The old position is taken before applyDirection, because the nutrient transfer and
		// offerClamping both need the cell the amoeba left.
		Position oldpos = player.getAmoeba(r).getPosition();
		try {
			// Die eigentliche Bewegung.
			player.applyDirection(r, i);
		} catch (InvalidDirectionException idex) {
			// A direction that applyDirection refuses, for example off the board, is rethrown with
			// its own text and answered with code 32.
			throw new InvalidDirectionException("In diese Richtung kannst du nicht gehen.");
		}

		String feed = "";
		Piece moved = player.getAmoeba(r);
		// If a TENTAKEL was stored earlier this turn, the stored amount of each colour index k is
		// removed from the old cell and added to the new one. A failing addNutrients is skipped so
		// the other colours still move.
		if (player.getTentacleChosen()) {
			// Naehrstoffe verschieben.
			int x = moved.getPosition().getX();
			int y = moved.getPosition().getY();
			int oldx = oldpos.getX();
			int oldy = oldpos.getY();

			for (int k = 0; k < player.getFeedAmounts().length; k++) {
				int num = player.getFeedAmounts()[k];
				board.removeNutrients(oldx, oldy, k, num);
				try {
					board.addNutrients(x, y, k, num);
				} catch (InvalidMoveException ex) {
				}

				// The feed string lists the amounts joined by colons. For example, amounts {1,0,2}
				// give "1:0:2", with no colon after the last one.
				feed += num+(k+1 == player.getFeedAmounts().length ? "" : ":");
			}
		} else {
			// Without a tentacle the feed is one zero per colour. For example, with four players
			// it is "0:0:0:0".
			feed = "0";
			for (int k = 1; k < game.getMaxPlayers(); k++) {
				feed += ":0";
			}
		}

		// Allfaelliges Feld ausfuehren.
		game.offerClamping(player, moved, oldpos, i, feed);

		// Every player's amoeba slots 0 to 6 are scanned. Each clamped amoeba is unclamped, moved
		// in the same direction i and listed as "KLAMMERN <player> <slot>". marked tells
		// buildMoveMessage that at least one followed.
		String clampmsg = "";

		boolean marked = false;
		for (int j = 0; j < game.getMaxPlayers(); j++) {
			PlayerConnection pc = game.getPlayer(j);
			for (int k = 0; k < 7; k++) {
				if (pc.isClamped(k)) {
					// Geklammerte Amoeben ruecken mit.
					marked = true;
					pc.unclamp(k);
					try {
						game.moveAmoeba(j, k, i);
					} catch (InvalidDirectionException inv) {
						logger.error("Warum auch immer: UngueltigeRichtungException im Klammern");
					}
					clampmsg += "KLAMMERN "+pc.getPlayerId()+" "+k+"\n";
				}
			}

			// Every player's passed flag, which clamp() sets, is cleared after their slots are
			// scanned.
			pc.setPassed(false);
		}

		// The fourth argument false marks this as a normal move; flee passes true in the same
		// position.
		String msg = game.buildMoveMessage(
				player.getPlayerId(),
				r,
				i,
				false,
				player.getTentacleChosen(),
				feed,
				marked,
				clampmsg);
		game.broadcast(msg);
		// The tentacle flag is cleared after the broadcast, so the stored amounts are not moved
		// again on a later move.
		player.setTentacleChosen(false);

		// Phase 8 follows every accepted move, whether or not anything was clamped or transferred.
		player.setTurnPhase(8);
	}

	/**
	 * Prueft, ob die Amoebe dieses Spielers in die angegebene Richtung
	 * gehen darf.
	 * @param r Richtung.
	 * @param rolled Gibt an, ob man schon gewuerfelt hat (relevant fuer
	 * Urspruengsamoebe).
	 */
	private boolean canMove(int r, boolean rolled) {
		// With gene 1 the second die also qualifies, and a 6 on it allows any direction. For
		// example, diceA 2 and diceB 6 allow all five directions.
		boolean hasTwo = false;
		if (player.hasGene(1)) {
			hasTwo = (r == player.getDiceB() || player.getDiceB() == 6);
		}

		// A 6 on the first die is likewise a free choice. Gene 17 permits any direction once
		// rolled: move passes rolled=true, while flee passes false and falls back on
		// player.getRolled().
		return r == player.getDiceA() ||
			player.getDiceA() == 6 ||
			hasTwo ||
			(player.hasGene(17) && (rolled || player.getRolled()));
	}

	/**
	 * Verarbeitet das Fliehen einer Amoebe.
     * @throws unnamed.MissingParameterException
     * @throws unnamed.IllegalActionException
     * @throws unnamed.FormatException
     * @throws unnamed.GameRuleException
     * @throws unnamed.FrameMessageException
     * @throws unnamed.SettingException
     * @throws unnamed.InvalidDirectionException
     * @throws unnamed.NotRolledException
     * @throws unnamed.EscapedException
     * @throws unnamed.InvalidInputException
	 */
	private void flee() throws MissingParameterException, IllegalActionException, FormatException, GameRuleException, FrameMessageException, SettingException, InvalidDirectionException, NotRolledException, EscapedException, InvalidInputException {
		String pars;
		try {
			// Expected text is "<amoeba> <direction>". On a read failure the method logs and
			// returns without a reply.
			pars = connection.readValue("FLUCHT");
		} catch (ForbiddenInputException ex) {
			logger.error("Seltsam. Die Nachricht ist nicht die fuer Flucht.");
			return;
		}

		// Flight is only possible in phase 9. A remainingMoves value of 2 means no flight is left,
		// and this is checked before the gene, so even a player without gene 5 then gets code 37.
		if (player.getTurnPhase() != 9) {
			throw new FrameMessageException("Du darfst jetzt gerade nicht fliehen.");
		}
		if (player.getRemainingMoves() == 2) {
			throw new EscapedException();
		}
		// Gene 5 is required; its catalogue name is put into the error text, sent with code 10.
		if (!player.hasGene(5)) {
			throw new IllegalActionException("Du besitzt das Gen "+GeneCatalog.getGene(5).getName()+" nicht.");
		}

		String[] args = pars.split(" ");
		if (args.length != 2) {
			throw new MissingParameterException();
		}
		int r;
		try {
			r = Integer.parseInt(args[0]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Amoebennummer war keine Zahl.");
		}
		if (!Piece.isValidNumber(r)) {
			throw new GameRuleException("Amoebennummer passt nicht.");
		}

		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		int i = -1;
		try {
			i = Integer.parseInt(args[1]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Richtung war keine Zahl.");
		}
		if (i < 1 || i > 5) {
			logger.debug("Richtung passt nicht.");
			throw new GameRuleException("Richtung passt nicht.");
		}

		// A flee needs a roll, unless the player holds gene 17.
		if (!(player.getRolled() || player.hasGene(17))) {
			throw new NotRolledException();
		}

		// Unlike move, gene 10 plays no part here. Direction 5 is exempt only when a rolled
		// direction is blocked.
		boolean blocked = board.isBlocked(player.getPlayerId(), r, player.getDiceA());
                if (player.hasGene(1)) {
                    blocked = blocked || board.isBlocked(player.getPlayerId(), r, player.getDiceB());
                }
                boolean skip = blocked && i == 5;
                // A direction the dice do not allow is refused with code 32 without gene 17. With
                // gene 17 it costs 1 bio point, or nothing with gene 8.
                if (!skip && !canMove(i, false)) {
                    if (!player.hasGene(17)) {
                        throw new InvalidDirectionException("In diese Richtung darfst du nicht gehen.");
                    }
                    if (!player.hasGene(8)) {
                        try {
                            player.removeBioPoints(1);
                        } catch (InvalidInputException ex) {
                            throw new InvalidInputException("Das kannst du dir nicht leisten.");
                        }
                    }
                }

		// The source cell is captured before the move for the same nutrient and clamping steps as
		// in move.
		Position oldpos = player.getAmoeba(r).getPosition();
		try {
			// Die eigentliche Bewegung.
			player.applyDirection(r, i);
		} catch (InvalidDirectionException idex) {
			throw new InvalidDirectionException("In diese Richtung kannst du nicht gehen.");
		}

		String feed = "";
		Piece moved = player.getAmoeba(r);
		// Stored tentacle amounts move from the old cell to the new one exactly as in move. Failed
		// additions are skipped.
		if (player.getTentacleChosen()) {
			// Naehrstoffe verschieben.
			int x = moved.getPosition().getX();
			int y = moved.getPosition().getY();
			int oldx = oldpos.getX();
			int oldy = oldpos.getY();

			for (int k = 0; k < player.getFeedAmounts().length; k++) {
				int num = player.getFeedAmounts()[k];
				board.removeNutrients(oldx, oldy, k, num);
				try {
					board.addNutrients(x, y, k, num);
				} catch (InvalidMoveException ex) {
				}

				feed += num+(k+1 == player.getFeedAmounts().length ? "" : ":");
			}
		} else {
			// Without a tentacle the feed is one zero per colour, as in move.
			feed = "0";
			for (int k = 1; k < game.getMaxPlayers(); k++) {
				feed += ":0";
			}
		}

		// Allfaelliges Feld ausfuehren.
		game.offerClamping(player, moved, oldpos, i, feed);

		String clampmsg = "";

		boolean marked = false;
		// Clamped amoebas of every player follow the fleeing amoeba in direction i, and every
		// player's passed flag is cleared.
		for (int j = 0; j < game.getMaxPlayers(); j++) {
			PlayerConnection pc = game.getPlayer(j);
			for (int k = 0; k < 7; k++) {
				if (pc.isClamped(k)) {
					// Geklammerte Amoeben ruecken mit.
					pc.unclamp(k);
					marked = true;
					try {
						game.moveAmoeba(j, k, i);
					} catch (InvalidDirectionException inv) {
						logger.error("Warum auch immer: UngueltigeRichtungException im Klammern");
					}
					clampmsg += "KLAMMERN "+pc.getPlayerId()+" "+k+"\n";
				}
			}

			pc.setPassed(false);
		}

		// The fourth argument true marks the broadcast as a flight rather than a normal move.
		String msg = game.buildMoveMessage(
				player.getPlayerId(),
				r,
				i,
				true,
				player.getTentacleChosen(),
				feed,
				marked,
				clampmsg);
		game.broadcast(msg);
		player.setTentacleChosen(false);

		// Without gene 3 every flee sets remainingMoves to 2, so the next FLUCHT gives code 37.
		// With gene 3 the first flee sets it to 1 and the next one to 2.
		if (player.hasGene(3) && player.getRemainingMoves() != 1) {
			player.setRemainingMoves(1);
		} else {
			player.setRemainingMoves(2);
		}
		// The dice are reset after each flee, so a following flee goes through the roll check in
		// this method again.
		player.resetDice();

		// teleport holds when one flight is left and the amoeba now stands on the player's target
		// position; two holds with gene 4 while no extra turn has been used.
		boolean teleport = (player.getRemainingMoves() == 1 &&
							player.getTargetPosition().isAt(player.getAmoeba(r).getPosition()));
		boolean two = (player.hasGene(4) && !player.getExtraTurn());
		// With neither option the player leaves phase 9 for phase 10 and the flight is over.
		if (!teleport && !two) {
			player.setTurnPhase(10);
		} else {
			// Abfragen
			int type = -1;
			// At least one flag is true in this branch, so type becomes 0 for teleport only, 1 for
			// two only or 2 for both, never -1.
			if (teleport && !two) {
				type = 0;
			}

			if (!teleport && two) {
				type = 1;
			}

			if (teleport && two) {
				type = 2;
			}

			// The query goes only to this player, naming the amoeba, the attacker and the
			// attacker's amoeba. The phase stays 9 and the timer restarts while the player
			// decides.
			send("ZUG_ABWEHR "+r+" "+player.getAttackerId()+" "+player.getAttackerAmoeba()+" "+type);

			player.resumeTimer();
		}
	}

	/**
	 * Verarbeitet das Tentakeln einer Amoebe.
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.IllegalActionException
	 * @throws unnamed.MissingParameterException
	 * @throws unnamed.FormatException
	 * @throws unnamed.SettingException
	 * @throws unnamed.TooManyNutrientsException
	 * @throws unnamed.InvalidMoveException
     * @throws unnamed.AlreadyChosenException
	 */
	private void tentacle() throws FrameMessageException, IllegalActionException, MissingParameterException, FormatException, SettingException, TooManyNutrientsException, InvalidMoveException, AlreadyChosenException {
		String pars;
		try {
			// Expected text is "<amoeba> <a:b:...>", one amount per colour. A failed read is
			// logged and returns.
			pars = connection.readValue("TENTAKEL");
		} catch (ForbiddenInputException ex) {
			logger.error("Huch?!");
			return;
		}

		// Tentacle choices are allowed before a move (phase 7) or a flight (phase 9) and need gene
		// 9.
		if (player.getTurnPhase() != 7 &&
			player.getTurnPhase() != 9) {
			throw new FrameMessageException("Du darfst nicht Tentakeln.");
		}
		if (!player.hasGene(9)) {
			throw new IllegalActionException("Du besitzt das Gen "+GeneCatalog.getGene(9).getName()+" nicht.");
		}

		// Only one choice per movement: the flag stays set until move or flee has transferred the
		// amounts and cleared it.
		if (player.getTentacleChosen()) {
			throw new AlreadyChosenException();
		}

		String[] args = pars.split(" ");
		if (args.length != 2) {
			throw new MissingParameterException();
		}

		int r;
		try {
			r = Integer.parseInt(args[0]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Amoebennummer ist keine Zahl.");
		}

		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		// There must be exactly one amount per player slot. For example, with three players "2
		// 1:0:1" is accepted in form, while "2 1:0" gives code 21.
		String[] numbs = args[1].split(":");
		if (numbs.length != game.getMaxPlayers()) {
			throw new MissingParameterException("Anzahl der Naehrstoffarben stimmt nicht.");
		}

		int[] num = new int[numbs.length];
		int gesamt = 0;

		for (int i = 0; i < num.length; i++) {
			try {
				num[i] = Integer.parseInt(numbs[i]);
				gesamt += num[i];
			} catch (NumberFormatException ne) {
				throw new FormatException("Naehrstoffanzahl ist keine Zahl.");
			}
		}

		// The sum of all amounts is compared with the limit ServerConstants gives for this player
		// count. Going over is code 35.
		if (gesamt > ServerConstants.getMaxTentacleNutrients(game.getMaxPlayers())) {
			throw new TooManyNutrientsException();
		}

		// The amounts must be present on the cell where the amoeba stands now, checked per colour
		// by the board; otherwise code 19.
		if (!board.hasEnoughNutrientsAt(player.getAmoeba(r).getPosition(), num)) {
			throw new InvalidMoveException("Diese Naehrstoffe gibt es hier nicht.");
		}

		// Nothing moves yet. The amounts and flag are stored for the next move or flee to
		// transfer.
		player.setFeedAmounts(num);
		player.setTentacleChosen(true);
	}

	/**
	 * Verarbeitet die Entscheidung, einen anderen zu klammern.
	 * @throws unnamed.SettingException
	 * @throws unnamed.FormatException
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.MissingParameterException
	 * @throws unnamed.GameRuleException
	 * @throws unnamed.IllegalActionException
	 */
	private void clamp() throws SettingException, FormatException, FrameMessageException, MissingParameterException, GameRuleException, IllegalActionException {
		String pars;
		try {
			// Expected text is "<amoeba> <colour> <number>". A read failure is logged and returns.
			pars = connection.readValue("KLAMMERN");
		} catch (ForbiddenInputException ex) {
			logger.error("Huch?!");
			return;
		}

		// Clamping is only decided in phase 15 and needs gene 10.
		if (player.getTurnPhase() != 15) {
			throw new FrameMessageException("Du darfst gerade nicht Klammern.");
		}
		if (!player.hasGene(10)) {
			throw new IllegalActionException("Du besitzt das Gen "+GeneCatalog.getGene(10).getName()+" nicht.");
		}

		String[] args = pars.split(" ");
		if (args.length != 3) {
			throw new MissingParameterException();
		}

		int r;
		int color;
		int num;
		try {
			r = Integer.parseInt(args[0]);
			color = Integer.parseInt(args[1]);
			num = Integer.parseInt(args[2]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Amoebennummer oder Farbe sind keine Zahl.");
		}

		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		// The colour must be a filled slot and equal game.getExcludedColor(), and the number must
		// equal game.getLastAmoeba(). The message has to name exactly that amoeba.
		if (!game.isSlotFilled(color) || color != game.getExcludedColor()) {
			throw new GameRuleException("Ungueltige Farbe.");
		}

		if (!Piece.isValidNumber(num) || num != game.getLastAmoeba()) {
			throw new GameRuleException("Ungueltige Amoebe.");
		}

		// Alles okay.
		player.setPassed(true);
		// The passed flag is set and the amoeba marked as clamped. The next move or flee scans
		// these marks, moves the marked amoebas along and clears both flags. Phase 16 follows.
		player.clamp(r);
		player.setTurnPhase(16);
	}

	/**
	 * Verarbeitet die Entscheidung, auf das Klammern zu verzichten.
	 * @throws unnamed.SettingException
	 * @throws unnamed.FormatException
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.MissingParameterException
	 * @throws unnamed.GameRuleException
	 * @throws unnamed.IllegalActionException
	 */
	private void noClamp() throws SettingException, FormatException, FrameMessageException, MissingParameterException, GameRuleException, IllegalActionException {
		String pars;
		try {
			// Same three-number format as KLAMMERN, validated the same way, so a refusal must name
			// the same colour and amoeba.
			pars = connection.readValue("NICHT_KLAMMERN");
		} catch (ForbiddenInputException ex) {
			logger.error("Huch?!");
			return;
		}

		if (player.getTurnPhase() != 15) {
			throw new FrameMessageException("Du darfst gerade nicht Klammern.");
		}
		if (!player.hasGene(10)) {
			throw new IllegalActionException("Du besitzt das Gen "+GeneCatalog.getGene(10).getName()+" nicht.");
		}

		String[] args = pars.split(" ");
		if (args.length != 3) {
			throw new MissingParameterException();
		}

		int r;
		int color;
		int num;
		try {
			r = Integer.parseInt(args[0]);
			color = Integer.parseInt(args[1]);
			num = Integer.parseInt(args[2]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Amoebennummer oder Farbe sind keine Zahl.");
		}

		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		if (!game.isSlotFilled(color) || color != game.getExcludedColor()) {
			throw new GameRuleException("Ungueltige Farbe.");
		}

		if (!Piece.isValidNumber(num) || num != game.getLastAmoeba()) {
			throw new GameRuleException("Ungueltige Amoebe.");
		}

		// Alles okay.
		player.unclamp(r);
		// Declining removes any clamp mark on the amoeba and moves on to phase 16 like clamp().
		// The passed flag is not set here.
		player.setTurnPhase(16);
	}

	/**
	 * Verarbeitet das Wuerfeln.
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.InvalidInputException
     * @throws unnamed.AlreadyRolledException
	 */
	private void rollDice() throws FrameMessageException, InvalidInputException, AlreadyRolledException {
		try {
			// WUERFELN has no arguments; a failed match is logged and returns.
			connection.expect("WUERFELN");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die erwartete.");
			return;
		}

		// Rolling is allowed before a move (phase 7) or a flight (phase 9).
		if (player.getTurnPhase() != 7 &&
			player.getTurnPhase() != 9) {
			throw new FrameMessageException("Du bist gar nicht dran.");
		}

		// Only one roll per movement: while the rolled flag is set, a second WUERFELN gets code
		// 24.
		if (player.getRolled()) {
			throw new AlreadyRolledException();
		}

		// A roll costs 1 bio point, except with gene 8 or on a retry move. For example, a player
		// without gene 8 and with 0 points on a first move gets code 18 and no dice are rolled.
		if (!player.hasGene(8)) {
			if (!player.getMoveRetry()) {
				try {
					player.removeBioPoints(1);
				} catch (InvalidInputException ex) {
					throw new InvalidInputException("Das kannst du dir nicht leisten.");
				}
			}
		}

		// Both dice are rolled and broadcast, even for players whose rules only use the first die.
		player.rollDice();
		game.broadcast("WUERFEL "+player.getPlayerId()+" "+
				player.getDiceA()+" "+player.getDiceB());
	}

	/**
	 * Verarbeitet das Fressen einer Amoebe.
	 * @throws unnamed.MissingParameterException
	 * @throws unnamed.FormatException
	 * @throws unnamed.GameRuleException
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.OwnColorEatException
	 * @throws unnamed.SettingException
	 * @throws unnamed.SufficientNutrientsException
	 * @throws unnamed.OverEatingException
	 */
	private void eat() throws MissingParameterException, FormatException, GameRuleException, FrameMessageException, OwnColorEatException, SettingException, SufficientNutrientsException, OverEatingException {
		String pars;
		try {
			// Expected text is "<amoeba> <n0:n1:...>", the amount to eat of each colour. A read
			// failure is logged and returns.
			pars = connection.readValue("FRESSEN");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die fuer das Fressen.");
			return;
		}

		// Eating and the other phase-11 actions (survival fight, parasitism) share this phase; eat
		// ends it with phase 12.
		if (player.getTurnPhase() != 11) {
			throw new FrameMessageException("Du darfst jetzt gerade nicht fressen.");
		}

		String[] args = pars.split(" ");
		if (args.length != 2) {
			throw new MissingParameterException();
		}
		int r;
		try {
			r = Integer.parseInt(args[0]);
		} catch (NumberFormatException ne) {
			logger.debug("Amoebennummer war keine Zahl.");
			throw new FormatException("Amoebennummer war keine Zahl.");
		}
		if (!Piece.isValidNumber(r)) {
			logger.debug("Amoebennummer passt nicht.");
			throw new GameRuleException("Amoebennummer passt nicht.");
		}

		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		String farben = args[1];
		String[] colors = farben.split(":");
		// The amounts are indexed by colour, so their count must equal getMaxPlayers(); otherwise
		// code 22.
		if (colors.length != game.getMaxPlayers()) {
			logger.debug("Anzahl der zu fressenden Farben stimmt nicht ueberein mit der vorhandenen.");
			throw new GameRuleException("Anzahl der zu fressenden Farben stimmt nicht ueberein mit der vorhandenen.");
		}

		boolean pfail = false;
		boolean sfail = false;

		// Alle Farben durchgehen.
		int anz = 0;
		int farb = 0;
		int[] n = new int[game.getMaxPlayers()];
		// Negative amounts are refused and zeros are skipped. A positive amount of the player's
		// own colour is code 7. farb counts colours with a positive amount and anz sums all
		// amounts.
		for (int i = 0; i < n.length; i++) {
			try {
				n[i] = Integer.parseInt(colors[i]);
			} catch (NumberFormatException ne) {
				logger.debug("An der Position "+i+" wurde keine Zahl gefunden.");
				throw new FormatException("An der Position "+i+" wurde keine Zahl gefunden.");
			}

			if (n[i] < 0) {
				throw new GameRuleException("Ungueltige Anzahl von Naehrstoffen.");
			} else if (n[i] > 0) {
				if (i == player.getPlayerId()) {
					throw new OwnColorEatException();
				}

				farb++;
				anz += n[i];
			}
		}

		boolean special = false;
		boolean colex = false;
		// The required colour count comes from ServerConstants for this player count. Exceeding it
		// marks the request as over-eating before any reductions.
		int gencol = ServerConstants.getRequiredColors(game.getMaxPlayers());
		if (farb > gencol) {
			colex = true;
		}

		// A pending parasitism choice and gene 12 each lower the colour requirement by one.
		if (player.getLastSelection() != -1) {
			gencol--;
		}
		if (player.hasGene(12)) {
			gencol--;
		}
		// Too few colours fail the meal, but with gene 6 exactly one colour short sets special.
		// special allows one extra nutrient instead of the missing colour.
		if (farb < gencol) {
			pfail = true;
			if (player.hasGene(6)) {
				if (farb == (gencol-1)) {
					special = true;
				}
			}
		}

		// The nutrient total is first compared with the unreduced requirement. Exceeding it is
		// over-eating unless special holds and the total is exactly one more.
		int genmenge = ServerConstants.getRequiredNutrients(game.getMaxPlayers());
		if (anz > genmenge) {
			if (!special || anz != (genmenge+1)) {
				colex = true;
			}
		}

		// The same two reductions then apply to the amount that is actually required.
		if (player.getLastSelection() != -1) {
			genmenge--;
		}
		if (player.hasGene(12)) {
			genmenge--;
		}
		// Example, if both requirements were 3, with gene 6 and no reductions: "2:2:0:0" has two
		// colours and four nutrients. special is set, the excess of one is allowed, and pfail is
		// cleared.
		if (anz < genmenge) {
			pfail = true;
		} else if (special && anz == (genmenge+1)) {
			pfail = false;
		}

		// Over-eating is refused with code 33 before the board is consulted, except in the special
		// case.
		if (colex && !special) {
			throw new OverEatingException();
		}

		// sfail records whether the cell holds the requested amount of every colour.
		Position p = board.getPosition(player.getPlayerId(), r);
		if (!board.hasEnoughNutrients(p.getX(), p.getY(), n)) {
			sfail = true;
		}

		// A failed meal is only accepted when the amoeba really lacks nutrients. Otherwise
		// SufficientNutrientsException (code 12) refuses it and nothing changes.
		if (pfail || sfail) {
			if (!game.lacksNutrients(player.getPlayerId(), r)) {
				throw new SufficientNutrientsException();
			}

			// A pending parasitism choice cannot apply to an empty meal, so the player gets code
			// 23 as a notice. The choice itself stays stored in this branch.
			if (player.getLastSelection() != -1) {
				player.sendLine(ServerConstants.errorMessageWithText(23,"PARASITISMUS kann nicht angewendet werden, wenn du nichts frisst."));
			}

			String zeros = "0";
			for (int j = 1; j < game.getMaxPlayers(); j++) {
				zeros += ":0";
			}
			// Everyone sees a meal of all zeros, then the amoeba is damaged for going hungry.
			game.broadcast("FRESSEN "+player.getPlayerId()+" "+r+" "+zeros);
			game.damageAmoeba(player.getPlayerId(), r);
		} else {
			// Alles okay; Naehrstoffe abziehen.
			board.removeNutrientMix(p.getX(), p.getY(), n);
			// Parasitism takes effect only on a successful meal. The chosen player loses 1 bio
			// point, and a failure there is ignored so the broadcast still happens. Then the
			// choice is cleared.
			if (player.getLastSelection() != -1) {
				// Parasitierung.
				try {
					game.getPlayer(player.getLastSelection()).removeBioPoints(1);
				} catch (InvalidInputException ex) {
				}

				game.broadcast("PARASITISMUS "+player.getPlayerId()+" "+
					r+" "+player.getLastSelection());
				player.setLastSelection(-1);
			}

			// The colour string is broadcast as the player sent it, since it matched the amounts
			// removed.
			game.broadcast("FRESSEN "+player.getPlayerId()+" "+r+" "+farben);

			// farb is reused to count own-colour nutrients placed on the cell, up to two, stopping
			// at the first failing addNutrients. For example, if only one fits, NAEHRSTOFF reports
			// 1.
			farb = 0;
			try {
				for (int j = 0; j < 2; j++) {
					board.addNutrients(p.getX(), p.getY(),
							player.getPlayerId(), 1);
					farb++;
				}
			} catch (InvalidMoveException ex) {
			}

			game.broadcast("NAEHRSTOFF "+player.getPlayerId()+" "+farb+" "+p.getX()+" "+p.getY());
		}

		// Phase 12 follows both a successful and a failed meal.
		player.setTurnPhase(12);
	}

	/**
	 * Verarbeitet den Angriff auf eine fremde Amoebe (Ueberlebenskampf).
	 * @throws unnamed.MissingParameterException
	 * @throws unnamed.FormatException
	 * @throws unnamed.GameRuleException
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.BadArgumentException
	 * @throws unnamed.InvalidInputException
	 * @throws unnamed.IllegalActionException
	 * @throws unnamed.NotAllowedException
	 * @throws unnamed.SettingException
	 */
	private void survivalFight() throws MissingParameterException, FormatException, GameRuleException, FrameMessageException, BadArgumentException, InvalidInputException, IllegalActionException, NotAllowedException, SettingException {
		String pars;
		try {
			// Expected text is "<own amoeba> <victim colour> <victim number>". A read failure is
			// logged and returns.
			pars = connection.readValue("UEBERLEBENSKAMPF");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die fuer das Fressen mit Genen.");
			return;
		}

		if (player.getTurnPhase() != 11) {
			throw new FrameMessageException("Du darfst jetzt gerade nicht fressen.");
		}

		// Either gene 13 or gene 18 allows the fight; without both the reply is code 10.
		if (!player.hasGene(13) &&
			!player.hasGene(18)) {
			throw new IllegalActionException("Du hast kein Gen, das dich zur Kampfamoebe macht.");
		}

		String[] args = pars.split(" ");
		if (args.length != 3) {
			throw new MissingParameterException();
		}
		int r;
		try {
			r = Integer.parseInt(args[0]);
		} catch (NumberFormatException ne) {
			logger.debug("Amoebennummer war keine Zahl.");
			throw new FormatException("Amoebennummer war keine Zahl.");
		}
		if (!Piece.isValidNumber(r)) {
			logger.debug("Amoebennummer ist ungueltig.");
			throw new GameRuleException("Amoebennummer ist ungueltig.");
		}

		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		int ownerid;
		int slot;
		try {
			ownerid = Integer.parseInt(args[1]);
			slot = Integer.parseInt(args[2]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Amoebenfarbe oder -nummer sind ungueltig.");
		}

		if (!Piece.isValidNumber(slot)) {
			logger.debug("Amoebennummer ist ungueltig.");
			throw new GameRuleException("Amoebennummer ist ungueltig.");
		}

		if (!game.isSlotFilled(ownerid)) {
			throw new GameRuleException("Gegnerische Farbe ungueltig.");
		}

		// Only naming exactly the attacking amoeba itself is refused here, with code 31.
		if (ownerid == player.getPlayerId() && slot == r) {
			throw new BadArgumentException("Du kannst doch nicht dich selbst auffressen.");
		}

		PlayerConnection op = game.getPlayer(ownerid);

		// The victim must stand on the same cell as the attacker, compared through the board;
		// otherwise code 2.
		Position p = board.getPosition(ownerid, slot);
		if (!p.isAt(board.getPosition(player.getPlayerId(), r))) {
			throw new NotAllowedException("Die Amoebe steht da nicht.");
		}

		// Like a failed meal, a fight is only allowed when the attacker lacks nutrients; otherwise
		// code 31 without text.
		if (!game.lacksNutrients(player.getPlayerId(), r)) {
			throw new BadArgumentException();
		}

		// A victim with gene 19 cannot be attacked this way and the attempt is refused before any
		// cost.
		if (op.hasGene(19)) {
			logger.debug("Ungueltiger Angriff auf die Amoebe "+ownerid+" "+r);
			throw new BadArgumentException("Die angegriffene Amoebe hat das Gen "+GeneCatalog.getGene(19).getName());
		}

		try {
			// The attack costs 1 bio point, paid before the broadcast, so an unaffordable attack
			// is never announced.
			player.removeBioPoints(1);
		} catch (InvalidInputException ex) {
			throw new InvalidInputException("Das kannst du dir nicht leisten.");
		}

		// defenceless: the victim has neither gene 4 nor gene 5. fail: the victim has no bio
		// points. freeEscape: genes 5 and 8 together.
		boolean defenceless = !op.hasGene(4) &&
				!op.hasGene(5);

		boolean fail = op.getBioPoints() == 0;

		boolean freeEscape = (op.hasGene(5) &&
			op.hasGene(8));

		game.broadcast("AMOEBE_ANGEGRIFFEN "+ownerid+" "+slot+" "+player.getPlayerId()+" "+r);

		// A victim with gene 4 or 5 gets to defend if it still has points or has freeEscape. The
		// attacker's timer is paused while op.defend runs. For example, a victim with gene 4 only
		// and 0 points is removed at once.
		if (!defenceless && (!fail || freeEscape)) {
			// Verteidigung beginnt.
			player.pauseTimer();

			op.defend(slot, player.getPlayerId(), r);
			player.setTurnPhase(12);
		} else {
			// Kein Zweikampf: Amoebe direkt entfernen.
			game.removeAmoebaRepeatedly(op.getPlayerId(), slot, true, 1);

			player.setTurnPhase(12);
		}
	}

	/**
	 * Verarbeitet den Verzicht auf eine Verteidigung.
	 * 
	 * @throws unnamed.IllegalActionException
	 * @throws unnamed.FormatException
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.AlreadyDefendedException
	 * @throws unnamed.MissingParameterException
	 * @throws unnamed.SettingException
	 */
	private void noDefense() throws IllegalActionException, FormatException, FrameMessageException, AlreadyDefendedException, MissingParameterException, SettingException {
		String pars;
		try {
			// Expected text is the amoeba number alone. A read failure is logged and returns.
			pars = connection.readValue("KEINE_VERTEIDIGUNG");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die fuer die Verteidigung.");
			return;
		}

		// Defence choices are made in phase 9, need gene 4, and are refused with code 38 once the
		// extra turn is used.
		if (player.getTurnPhase() != 9) {
			throw new FrameMessageException("Du darfst Dich jetzt nicht verteidigen.");
		}

		if (!player.hasGene(4)) {
			throw new IllegalActionException();
		}

		if (player.getExtraTurn()) {
			throw new AlreadyDefendedException();
		}

		// Exactly one argument: extra words give code 21.
		String[] args = pars.split(" ");
		if (args.length != 1) {
			throw new MissingParameterException();
		}
		int r;
		try {
			r = Integer.parseInt(args[0]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Die Amoebennummer war keine Zahl.");
		}

		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		// A player who also holds gene 5 still decides on flight unless none is left
		// (remainingMoves 2). In that case the timer resumes and the phase stays 9; otherwise the
		// player moves to phase 10.
		if (player.hasGene(5)) {
			if (player.getRemainingMoves() == 2) {
				player.setTurnPhase(10);
			} else {
				player.resumeTimer();
			}
		} else {
			player.setTurnPhase(10);
		}
	}

	/**
	 * Verarbeitet eine Verteidigung.
	 * 
	 * @throws unnamed.InvalidInputException
	 * @throws unnamed.IllegalActionException
	 * @throws unnamed.FormatException
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.AlreadyDefendedException
	 * @throws unnamed.MissingParameterException
	 * @throws unnamed.SettingException
	 */
	private void defend() throws InvalidInputException, IllegalActionException, FormatException, FrameMessageException, AlreadyDefendedException, MissingParameterException, SettingException {
		String pars;
		try {
			// Same single-number format and the same phase, gene and extra-turn checks as
			// KEINE_VERTEIDIGUNG.
			pars = connection.readValue("VERTEIDIGUNG");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die fuer die Verteidigung.");
			return;
		}

		if (player.getTurnPhase() != 9) {
			throw new FrameMessageException("Du darfst Dich jetzt nicht verteidigen.");
		}

		if (!player.hasGene(4)) {
			throw new IllegalActionException();
		}

		if (player.getExtraTurn()) {
			throw new AlreadyDefendedException();
		}

		String[] args = pars.split(" ");
		if (args.length != 1) {
			throw new MissingParameterException();
		}
		int r;
		try {
			r = Integer.parseInt(args[0]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Die Amoebennummer war keine Zahl.");
		}

		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		// A remaining count of 1 is raised to 2 before the fight.
		if (player.getRemainingMoves() == 1) {
			player.setRemainingMoves(2);
		}

		// Zuerst die Kosten abziehen.
		int me;
		int opponent;
		try {
			// The defence costs 1 bio point. Both scores start at 0 inside the try so the
			// following loop runs at least once.
			player.removeBioPoints(1);
			me = 0;
			opponent = 0;
		} catch (InvalidInputException ex) {
			throw new InvalidInputException("Das kannst du dir nicht leisten.");
		}

		// Wuerfeln bis ein Gewinner feststeht.
		while (me == opponent) {
			me = Game.rollSixSidedDie();
			opponent = Game.rollSixSidedDie();
		}

		// Wer verliert und Staerke hat, darf einmal neu wuerfeln.
		if ((me < opponent && player.hasGene(16)) ||
			(me > opponent && game.getPlayer(player.getAttackerId()).hasGene(16))) {
			opponent = 0;
			me = 0;
			while (me == opponent) {
				me = Game.rollSixSidedDie();
				opponent = Game.rollSixSidedDie();
			}
		}

		// Only a defender win is recorded on the player; a loss changes nothing here.
		if (me > opponent) {
			player.markDefenseSuccess();
		}

		// A defender with gene 5 who lost, and whose remaining count is not 2 at this point, is
		// offered a flight. Everyone else moves on to phase 10.
		boolean exchange = (player.hasGene(5) &&
			me < opponent && player.getRemainingMoves() != 2);
		if (!exchange) {
			player.setTurnPhase(10);
		} else {
			// Die Abfrage senden.
			send("ZUG_ABWEHR "+r+" "+player.getAttackerId()+" "+player.getAttackerAmoeba()+" "+0);

			player.resumeTimer();
		}
	}

	/**
	 * Verarbeitet das Ausgleichen von defekten Genen.
	 * 
	 * @throws unnamed.GameRuleException
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.IllegalActionException
	 * @throws unnamed.InvalidInputException
	 * @throws unnamed.DuplicateGeneException2
	 * @throws unnamed.FormatException
	 */
	private void compensateDefects() throws GameRuleException, FrameMessageException, IllegalActionException, InvalidInputException, DuplicateGeneException2, FormatException {
		String pars;
		try {
			// Expected text is a space-separated list of gene numbers to give up, possibly empty.
			pars = connection.readValue("DEFEKT_AUSGLEICHEN");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die fuer die Ozonempfindlichkeitsberechnung.");
			return;
		}

		// Defects are only settled in phase 13.
		if (player.getTurnPhase() != 13) {
			throw new FrameMessageException("Du brauchst gerade gar keine Gendefekte ausgleichen.");
		}

		String[] args = pars.split(" ");
		// Noch auszugleichende Defekte; der Rest wird mit Biopunkten bezahlt.
		int defects = player.getGeneSensitivity()-game.getEnvironmentCard().getOzoneLayer();

		// seen is indexed by gene number, which GameInfo.isEnabledIndex must accept before the
		// array is used.
		boolean[] seen = new boolean[20];
		for (int i = 0; i < seen.length; i++) {
			seen[i] = false;
		}
		// pars is checked because "".split(" ") yields one empty element, which parseInt would
		// reject.
		if (pars.length() > 0 && args.length > 0) {
			// Ausgleichen.
			for (int i = 0; i < args.length; i++) {
				int num;
				try {
					num = Integer.parseInt(args[i]);
				} catch (NumberFormatException ne) {
					throw new FormatException("Gennummer war keine Zahl: '"+args[i]+"'.");
				}

				if (!GameInfo.isEnabledIndex(num)) {
					throw new GameRuleException("Nummer des Genes ist ungueltig.");
				}

				if (!player.hasGene(num)) {
					throw new IllegalActionException("Du besitzt das Gen mit der Nummer "+num+" nicht.");
				}

				// Naming the same gene twice is code 5 rather than counting its compensation
				// twice.
				if (seen[num]) {
					throw new DuplicateGeneException2();
				}

				seen[num] = true;
				// For example, giving up a gene with compensation 2 against 3 defects leaves 1 to
				// pay in bio points; a negative result costs nothing.
				defects -= GeneCatalog.getGene(num).getCompensation();
			}
		}

		// Payment happens before any gene is removed. If the points do not suffice, the player
		// keeps every gene and gets code 18.
		if (defects > 0) {
			try {
				player.removeBioPoints(defects);
			} catch (InvalidInputException ex) {
				throw new InvalidInputException("Du musst (mehr) Gene abgeben, da deine Biopunkte nicht ausreichen.");
			}
		}

		// args is never empty here, since split returns at least one element. The broadcast is
		// therefore sent even when nothing was given, with no ABGEBEN lines between its markers.
		if (args.length > 0) {
			StringBuffer losing = new StringBuffer();
			for (int i = 0; i < seen.length; i++) {
				if (seen[i]) {
					player.removeGene(i);

					losing.append("ABGEBEN");
					losing.append(" ");
					losing.append(i);
					losing.append("\n");
				}
			}
			game.broadcast("DEFEKT_AUSGLEICHEN "+player.getPlayerId()+"\n"+losing.toString()+"DEFEKT_AUSGLEICHEN_ENDE"+" "+player.getPlayerId());
		}
		// Phase 14 follows every accepted settlement.
		player.setTurnPhase(14);
	}

	/**
	 * Verarbeitet den Kauf eines Gens.
	 * 
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.ForbiddenInputException
	 * @throws unnamed.FormatException
	 * @throws unnamed.UnknownGeneException
	 * @throws unnamed.DuplicateGeneException
	 * @throws unnamed.GameRuleException
	 * @throws unnamed.InvalidInputException
	 * @throws unnamed.IllegalActionException
	 * @throws unnamed.MissingParameterException
     * @throws unnamed.NoPlayersException
	 */
	@SuppressWarnings("unchecked")
	private void buyGenes() throws FrameMessageException, ForbiddenInputException, FormatException, UnknownGeneException, DuplicateGeneException, GameRuleException, InvalidInputException, IllegalActionException, MissingParameterException, NoPlayersException {
		try {
			// GEN_KAUFEN opens a block: each following GEN line names a gene, optionally with a
			// second gene to give up, until GEN_KAUFEN_ENDE.
			connection.expect("GEN_KAUFEN");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die fuer das Kaufen von Genen.");
			return;
		}

		// Buying is only allowed in phase 17; outside it the block is not read.
		if (player.getTurnPhase() != 17) {
			throw new FrameMessageException("Du darfst jetzt gerade keine Gene kaufen.");
		}

		// Prüfen, ob das Gen gekauft werden darf. Dazu müssen mehrere Dinge erfüllt sein:
		// 1. Das Gen muss im Spiel vorhanden sein.
		// 2. Das Gen darf in diesem Kauf noch nicht vorkommen.
		// 3. Ein "höheres Gen" darf man nicht bereits haben.
		// 4. Das Gen darf man nicht bereits haben.
		// 5. Man braucht die entsprechenden Voraussetzungen.
		//     (z.B. Höheres Gen)
		// 6. Man braucht genügend Biopunkte.
		Vector buy = new Vector();

		// Jetzt alle Nachrichten GEN einlesen, bis man GEN_KAUFEN_ENDE
		// erhält.
		while (true) {
			// Each pass reads the next keyword. Anything but GEN_KAUFEN_ENDE is read as GEN, and a
			// ForbiddenInputException from that read reaches processMessage, which answers with
			// code 30.
			String next = connection.readCommand();

			if (next == null) {
				// Verbindung beendet: Kauf abbrechen, die naechste Nachricht beendet die Spielerin.
				return;
			}

			// The end keyword is still read by expect below the loop.
			if (next.equals("GEN_KAUFEN_ENDE")) {
				break;
			}

			String[] p = connection.readValue("GEN").split(" ");

			// More than two numbers on one GEN line is code 21. An empty line fails at new Integer
			// and gives code 14.
			if (p.length > 2) {
				throw new MissingParameterException();
			}

			// Each entry holds the gene to buy and, only when a second number was sent, the gene
			// to give up. Otherwise the second slot is null.
			Integer[] a = new Integer[2];
			try {
				a[0] = new Integer(p[0]);
				if (p.length == 1) {
					a[1] = null;
				} else {
					// Zweite Zahl: das Gen, das abgegeben werden soll.
					a[1] = new Integer(p[1]);
				}

				buy.add(a);
			} catch (NumberFormatException ne) {
				throw new FormatException("Nummer des Genes war keine Zahl.");
			}
		}

		try {
			connection.expect("GEN_KAUFEN_ENDE");
		} catch (ForbiddenInputException ex) {
			// Durch die vorige Schleife wurde die Nachricht schon erkannt.
			logger.error("Seltsam. Ich hab' die Nachricht doch schon gesehen?!");
			return;
		}

		// Nothing changes until every entry has passed. buylist marks genes to buy and lose marks
		// genes to give up, both indexed by gene number.
		boolean[] buylist = new boolean[20];
		boolean[] lose = new boolean[20];
		Arrays.fill(buylist, false);
		Arrays.fill(lose, false); // Gene, die abgegeben werden
		int cost = 0;

		for (int i = 0; i < buy.size(); i++) {
			int number = ((Integer[])buy.elementAt(i))[0].intValue();

			if (!GameInfo.isEnabledIndex(number)) {
				throw new GameRuleException("Gennummer ist ungueltig.");
			}

			if (!game.hasGene(number)) {
				throw new UnknownGeneException();
			}

			// A gene named twice in one block, or one the player already has, is refused with code
			// 6.
			if (buylist[number] || player.hasGene(number)) {
				// Man hat dieses Gen schon gekauft oder besitzt es bereits.
				throw new DuplicateGeneException();
			}

			// Hoehere Gene ersetzen ein vorhandenes Gen, das abgegeben wird.
			switch (number) {
				// Genes 1, 3, 4, 5 and 13 cannot be bought while the player holds 17, 16, 19, 19
				// and 18 respectively.
				case 1:
					if (player.hasGene(17)) {
						throw new DuplicateGeneException("Du besitzt das dazugehoerige Hoehere Gen.");
					}
					break;
				case 3:
					if (player.hasGene(16)) {
						throw new DuplicateGeneException("Du besitzt das dazugehoerige Hoehere Gen.");
					}
					break;
				case 4:
					if (player.hasGene(19)) {
						throw new DuplicateGeneException("Du besitzt das dazugehoerige Hoehere Gen.");
					}
					break;
				case 5:
					if (player.hasGene(19)) {
						throw new DuplicateGeneException("Du besitzt das dazugehoerige Hoehere Gen.");
					}
					break;
				case 13:
					if (player.hasGene(18)) {
						throw new DuplicateGeneException("Du besitzt das dazugehoerige Hoehere Gen.");
					}
					break;
				// Genes 16, 17 and 18 each need gene 3, 1 and 13 respectively, which is then
				// marked to be given up.
				case 16:
					if (!player.hasGene(3)) {
						throw new IllegalActionException("Du hast das Gen \"" + GeneCatalog.getGene(3).getName() + "\" nicht.");
					}
					lose[3] = true;
					break;
				case 17:
					if (!player.hasGene(1)) {
						throw new IllegalActionException("Du hast das Gen \"" + GeneCatalog.getGene(1).getName() + "\" nicht.");
					}
					lose[1] = true;
					break;
				case 18:
					if (!player.hasGene(13)) {
						throw new IllegalActionException("Du hast das Gen \"" + GeneCatalog.getGene(13).getName() + "\" nicht.");
					}
					lose[13] = true;
					break;
				// Gene 19 needs gene 4 or 5. With only one, that one is given up.
				case 19:
					if (!player.hasGene(4) && !player.hasGene(5)) {
						throw new IllegalActionException("Du hast weder das Gen \"" + GeneCatalog.getGene(4).getName() + "\", noch das Gen \"" + GeneCatalog.getGene(5).getName() + "\".");
					}
					if (player.hasGene(4) && player.hasGene(5)) {
						// Beide vorhanden: die Spielerin muss waehlen.
						Integer other = ((Integer[]) buy.elementAt(i))[1];
						// When both are held, the second number on the GEN line must be 4 or 5.
						// Otherwise code 9 asks which gene to give up.
						if (other != null && (other.intValue() == 4 || other.intValue() == 5)) {
							lose[other.intValue()] = true;
							break;
						}
						throw new NoPlayersException("Welches Gen willst du denn abgeben?");
					}
					lose[4] = player.hasGene(4);
					lose[5] = player.hasGene(5);
					break;
				default:
					break;
			}

			// Cost is summed and checked after each entry. For example, with 10 points and genes
			// costing 4 and 7, the second entry reaches 11 and the whole block is refused with
			// code 18.
			cost += GeneCatalog.getGene(number).getCost();
			if (cost > player.getBioPoints()) {
				throw new InvalidInputException();
			}

			buylist[number] = true;
		}

		// Einkaufen!
		StringBuffer changes = new StringBuffer();
		// Genes are bought through the game in ascending gene number, not in the order sent, and
		// each gets a "GEN n" line.
		for (int i = 0; i < buylist.length; i++) {
			if (buylist[i]) {
				// Nacheinander kaufen.
				game.useGene(player.getPlayerId(), i);

				changes.append("GEN");
				changes.append(" ");
				changes.append(i);
				changes.append("\n");
			}
		}

		// Given-up genes are removed after the purchases and listed as "ABGEBEN n".
		for (int i = 0; i < lose.length; i++) {
			// Genauso beim Verschwinden der alten Gene.
			if (lose[i]) {
				player.removeGene(i);

				changes.append("ABGEBEN");
				changes.append(" ");
				changes.append(i);
				changes.append("\n");
			}
		}

		try {
			// The total was checked against the points during validation, so this deduction is
			// expected to succeed; a failure is only logged.
			player.removeBioPoints(cost);
		} catch (InvalidInputException ex) {
			logger.error("Falsch gerechnet? Kann nicht sein!");
		}

		// One broadcast carries all changes framed by this player's id, then phase 18 follows.
		game.broadcast("GEN_KAUFEN "+player.getPlayerId()+"\n"+changes.toString()+"GEN_KAUFEN_ENDE "+player.getPlayerId());
		player.setTurnPhase(18);
	}

	/**
	 * Verarbeitet das Parasitieren einer Amoebe.
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.MissingParameterException
	 * @throws unnamed.IllegalActionException
	 * @throws unnamed.FormatException
	 * @throws unnamed.GameRuleException
	 * @throws unnamed.SettingException
	 * @throws unnamed.NotAllowedException
	 * @throws unnamed.InvalidInputException
	 */
	private void parasitize() throws FrameMessageException, MissingParameterException, IllegalActionException, FormatException, GameRuleException, SettingException, NotAllowedException, InvalidInputException {
		String[] args;

		try {
			// Expected text is "<own amoeba> <target colour>". A read failure is logged and
			// returns.
			String pars = connection.readValue("PARASITISMUS");
			args = pars.split(" ");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die erwartete.");
			return;
		}

		// Parasitism is chosen in phase 11 before eating and needs gene 14.
		if (player.getTurnPhase() != 11) {
			throw new FrameMessageException("Du bist gar nicht dran.");
		}

		if (!player.hasGene(14)) {
			throw new IllegalActionException();
		}

		if (args.length != 2) {
			throw new MissingParameterException();
		}

		int amoeba;
		int color;
		try {
			amoeba = Integer.parseInt(args[0]);
			color = Integer.parseInt(args[1]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Amoebennummer oder Farbe waren keine Zahl.");
		}

		if (!game.isSlotFilled(color)) {
			throw new GameRuleException("Ungueltige gegnerische Farbe.");
		}

		if (!Piece.isValidNumber(amoeba)) {
			throw new GameRuleException("Ungueltige Amoebennummer");
		}

		if (amoeba != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		// The target colour must have an amoeba on the cell of the player's amoeba; otherwise code
		// 2.
		if (!game.getPlayer(color).hasAmoebaAt(player.getAmoeba(amoeba).getPosition())) {
			throw new NotAllowedException("Hier steht keine Amoebe der Farbe "+color+".");
		}

		// A target with no bio points is refused, since the later meal would take one from it.
		if (game.getPlayer(color).getBioPoints() == 0) {
			throw new InvalidInputException("Die Gegnerin hat keine Biopunkte mehr");
		}

		// Only the colour is stored. eat() charges the target and clears the choice after a
		// successful meal.
		player.setLastSelection(color);
	}

	/**
	 * Verarbeitet einen Angriff (Aggression) auf eine fremde Amoebe.
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.MissingParameterException
	 * @throws unnamed.FormatException
	 * @throws unnamed.GameRuleException
	 * @throws unnamed.NotAllowedException
	 * @throws unnamed.InvalidInputException
	 */
	private void aggress() throws FrameMessageException, MissingParameterException, FormatException, GameRuleException, NotAllowedException, InvalidInputException {
		String[] args;

		try {
			// Expected text is "<own amoeba> <target colour> <target number>". A read failure is
			// logged and returns.
			String pars = connection.readValue("AGGRESSION");
			args = pars.split(" ");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die erwartete.");
			return;
		}

		// Aggression is decided in phase 1; both AGGRESSION and KEINE_AGGRESSION lead to phase 2.
		if (player.getTurnPhase() != 1) {
			throw new FrameMessageException("Du bist gar nicht dran.");
		}

		if (args.length != 3) {
			throw new MissingParameterException();
		}

		int amoeba;
		int color;
		int other;
		try {
			amoeba = Integer.parseInt(args[0]);
			color = Integer.parseInt(args[1]);
			other = Integer.parseInt(args[2]);
		} catch (NumberFormatException ne) {
			throw new FormatException("Amoebennummer oder Farbe waren keine Zahl.");
		}

		if (!game.isSlotFilled(color)) {
			throw new GameRuleException("Ungueltige gegnerische Farbe.");
		}

		if (!Piece.isValidNumber(amoeba) || !Piece.isValidNumber(other)) {
			throw new GameRuleException("Ungueltige Amoebennummer");
		}

		// The target must stand on the cell of the named own amoeba with exactly the given number.
		if (!game.getPlayer(color).isAmoebaAt(player.getAmoeba(amoeba).getPosition(), other)) {
			throw new NotAllowedException("Hier steht keine Amoebe der Farbe "+color+" mit der Nummer "+other);
		}

		try {
			// The attack costs 1 bio point, paid before the broadcast, so an unaffordable attack
			// is not announced.
			player.removeBioPoints(1);
		} catch (InvalidInputException ex) {
			throw new InvalidInputException("Das kannst du dir nicht leisten.");
		}

		game.broadcast("AGGRESSION "+player.getPlayerId()+" "+amoeba+" "+color+" "+other);

		// A target holding gene 19 is damaged first and then removed with flag false. Any other
		// target is removed with flag true.
		if (game.getPlayer(color).hasGene(19)) {
			game.damageAmoeba(color, other);
			game.removeAmoeba(color, other, false);
		} else {
			// Die feindliche Amoebe entfernen.
			game.removeAmoeba(color, other, true);
		}

		player.setTurnPhase(2);
	}

	/**
	 * Verarbeitet die Nachricht, wenn man auf eine Aggression verzichtet.
	 * @throws unnamed.FrameMessageException
	 */
	private void noAggression() throws FrameMessageException {
		try {
			// Declining aggression has no arguments and only moves the player from phase 1 to
			// phase 2.
			connection.expect("KEINE_AGGRESSION");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die erwartete.");
			return;
		}

		if (player.getTurnPhase() != 1) {
			throw new FrameMessageException("Du bist gar nicht dran.");
		}

		player.setTurnPhase(2);
	}

	/**
	 * Verarbeitet die Nachricht, wenn man nun doch nicht fliehen will.
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.IllegalActionException
	 * @throws unnamed.FormatException
	 * @throws unnamed.SettingException
	 * @throws unnamed.EscapedException
	 */
	private void noFlight() throws FrameMessageException, IllegalActionException, EscapedException, FormatException, SettingException {
		String pars;
		try {
			// Expected text is the amoeba number alone; extra words make parseInt fail with code
			// 14.
			pars = connection.readValue("KEINE_FLUCHT");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die erwartete.");
			return;
		}

		if (player.getTurnPhase() != 9) {
			throw new FrameMessageException("Du bist gar nicht dran.");
		}

		// Same gates as FLUCHT: phase 9, gene 5, and a flight still left.
		if (!player.hasGene(5)) {
			throw new IllegalActionException();
		}

		if (player.getRemainingMoves() == 2) {
			throw new EscapedException();
		}

		int r;
		try {
			r = Integer.parseInt(pars);
		} catch (NumberFormatException ne) {
			throw new FormatException("Amoebennummer ist keine Zahl.");
		}

		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		// Setting 2 marks the flight as used, so a later FLUCHT gets code 37.
		player.setRemainingMoves(2);

		// A player with gene 4 who has not used the extra turn keeps phase 9 with a running timer
		// to decide on defence. Otherwise phase 10 follows.
		if (player.hasGene(4)) {
			if (player.getExtraTurn()) {
				player.setTurnPhase(10);
			} else {
				player.resumeTimer();
			}
		} else {
			player.setTurnPhase(10);
		}
	}

	/**
	 * Verarbeitet die Nachricht, um keine zweite Bewegung mehr vorzunehmen.
	 * 
	 * @throws unnamed.FrameMessageException
	 * @throws unnamed.MustMoveException
	 * @throws unnamed.SettingException
	 * @throws unnamed.FormatException
	 */
	private void noSecondMove() throws FrameMessageException, MustMoveException, SettingException, FormatException {
		String pars;
		try {
			// Expected text is the amoeba number alone.
			pars = connection.readValue("KEINE_ZWEITE_BEWEGUNG");
		} catch (ForbiddenInputException ex) {
			logger.debug("Seltsam. Die Nachricht ist nicht die erwartete.");
			return;
		}

		if (player.getTurnPhase() != 7) {
			throw new FrameMessageException("Du bist gar nicht dran.");
		}

		// Skipping only applies to a second move (moveRetry set); a first move gets code 17.
		if (!player.getMoveRetry()) {
			throw new FrameMessageException("Du bewegst dich doch erst das erste Mal.");
		}

		// Once the dice are rolled the move must be made, so skipping is refused with code 34.
		if (player.getRolled()) {
			throw new MustMoveException();
		}

		int r;
		try {
			r = Integer.parseInt(pars);
		} catch (NumberFormatException ne) {
			throw new FormatException("Amoebennummer ist keine Zahl.");
		}

		if (r != player.getCurrentAmoeba()) {
			throw new SettingException();
		}

		// Skipping moves straight to phase 8, the same phase a completed move reaches.
		player.setTurnPhase(8);
	}

	/**
	 * Verarbeitet die Anfrage nach einem Gen.
	 * @throws unnamed.ForbiddenInputException
	 * @throws unnamed.GameRuleException
	 */
	private void genCount() throws ForbiddenInputException, GameRuleException {
		// readInt failures propagate as ForbiddenInputException, which processMessage answers with
		// code 22.
		int gene = connection.readInt("GEN_ANZAHL");
		if (!GameInfo.isEnabledIndex(gene)) {
			throw new GameRuleException("Ungueltige Gennummer");
		}

		// The copy count depends on the player count, so it is looked up with getMaxPlayers().
		send("GEN_ANZAHL "+gene+" "+GeneCatalog.getGene(gene).getCopies(game.getMaxPlayers()));
	}

	private void send(String msg) {

		// Sends to this player only. Handlers use broadcast on the game for lines every player
		// must see.
		player.sendLine(msg);
	}
}
