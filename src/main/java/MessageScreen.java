/*
 * Runs a sign-in flow as a state machine: states below 1000 show a Menu dialog, 1000 shows two
 * labelled text fields, 1001 shows a waiting animation and 1002 ends the flow. show and applyText
 * request a state through nextState, and update switches to it on its next call, rebuilding the
 * dialog or layout. update then polls the dialog, fields or session and returns 1 for cancel or 2
 * for done, clearing all state. keyEvent and paint route to what the current state shows, and each
 * update consumes lastCommand.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageScreen {
    private final Session session = new Session();
    private final TextPanel font = new TextPanel(null, null, Font.getDefaultFont(), 0, -1);
    private TextInput focus;
    /**
     * -1 means idle; update copies nextState into state when they differ and nextState is not -1.
     */
    private int state;
    private int nextState;
    /**
     * Only mode 0 lets applyText switch states.
     */
    private int inputMode;
    private String inputText;
    private Menu dialog;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Time spent in the current state; state 1001 waits for it to pass 512.
     */
    private int elapsed;
    private int lastCommand;
    private AnimationPlayer animation;
    /**
     * Static, so the fields are shared by all screens and recreated on each entry to state 1000.
     */
    private static TextInput firstInput;
    private static TextInput secondInput;
    private int firstInputX;
    private int firstInputY;
    private int secondInputX;
    private int secondInputY;
    private final static int COLUMN_WIDTH;
    private String[] firstLabelLines;
    private String[] secondLabelLines;
    private int labelX;
    private int firstLabelY;
    private int secondLabelY;

    static {
		// Half the screen width minus 6; a 240-pixel screen gives 114.
		COLUMN_WIDTH = (Utility.getScreenWidth() >> 1) - 6;
    }

    public MessageScreen() {
		super();
		this.state = -1;
		this.nextState = -1;
		this.inputMode = -1;
		this.elapsed = 0;
		this.lastCommand = -1;
    }

    public final void show(String text) {
		this.inputText = text;
		this.nextState = 0;
    }

    /** A key of state 25: the dialog's, or the soft keys and the two fields (up/down picks one, '*' deletes). */
    public final void keyEvent(int key, int action) {
		if (this.dialog != null) {
			this.dialog.keyEvent(key, action);
		} else if (action == 3) {
			this.lastCommand = key;
		} else if (this.state == 1000 && action == 0) {
			// Keys -1 and -2 move focus between the two fields; other keys are typed into the
			// focused one.
			if (key == -1 || key == -2) this.focus = key == -1 ? firstInput : secondInput;
			else this.focus.keyPressed(key);
		}
    }

    public final void paint(Graphics g) {
		if (this.dialog != null) {
			this.dialog.draw(g, 0, 0);
		} else if (this.state == 1000) {
			for (int i = 0; i < this.firstLabelLines.length; i++) this.font.drawString(g, this.firstLabelLines[i], this.labelX, this.firstLabelY + i * this.font.getLineHeight(), 20);
			for (int i = 0; i < this.secondLabelLines.length; i++) this.font.drawString(g, this.secondLabelLines[i], this.labelX, this.secondLabelY + i * this.font.getLineHeight(), 20);
			firstInput.draw(g, this.firstInputX, this.firstInputY, COLUMN_WIDTH - 15, this.focus == firstInput);
			secondInput.draw(g, this.secondInputX, this.secondInputY, COLUMN_WIDTH - 15, this.focus == secondInput);
		} else if (this.state == 1001) {
			if (this.animation != null) this.animation.draw(g, Utility.getScreenWidth() >> 1, Utility.getScreenHeight() >> 1);
			// Anchor 17 (HCENTER|TOP) centres the waiting text under the screen midpoint.
			this.font.drawString(g, Utility.getText(1), Utility.getScreenWidth() >> 1, Utility.getScreenHeight() >> 1, 17);
		}
    }

    public final boolean applyText(String outputString) {
    	if(outputString != null)
    	{
    		this.inputText = outputString;
    		// In mode 0 the stored text opens dialog 0 when the session is ready and dialog 1
    		// otherwise, and only then is true returned.
    		switch (this.inputMode) {
    		case -1: return false;
    		case 0: 
    			if(this.session.isReady()) {
    				this.nextState = 0;
    			}
    			else {
    				this.nextState = 1;
    			}
    		return true;
    		case 1: return false;
    		default: return false;
    		}
    	}
    	return false;
    }
    
    public final int update(int time) {
	int result = 0;
	if (this.nextState != this.state && this.nextState != -1) {
	    this.state = this.nextState;
	    int newState = this.state;
		// Clears pending keys so the key that caused the switch does not act on the new state.
		Utility.resetKeys();
		this.dialog = null;
	    // The dialog covers three quarters of the height, centred; a 320-pixel screen gives height
	    // 240 at y 40, with a 6-pixel margin left and right.
	    this.dialogHeight = 3 * Utility.getScreenHeight() / 4;
	    this.dialogY = Utility.getScreenHeight() - this.dialogHeight >> 1;
	    this.dialogWidth = Utility.getScreenWidth() - 12;
	    this.dialogX = 6;
	    if (newState < 1000) {
		int dialogType = newState;
		// Dialog 0 has two buttons, and every other dialog has one.
		int buttonCount = dialogType == 0?2:1;
		this.dialog = GameMidlet.instance.createMenu();
		this.dialog.init(1, buttonCount, 1);
		this.dialog.setSize(this.dialogWidth, this.dialogHeight);
		
		switch (dialogType) {
		case 0:
			this.dialog.setSoftkey(21, 0);
			this.dialog.setSoftkey(11, 1);
			this.dialog.setText(0, 1, Utility.getText(-2), null, -1);
			this.dialog.setText(1, 1, inputText, null, -1);
			this.dialog.setTitle(Utility.getText(-2), null);
		break;
		case 1:
			this.dialog.setSoftkey(2, 0);
			this.dialog.setSoftkey(7, 1);
			this.dialog.setText(0, 1, Utility.getText(163), null, -1);
			this.dialog.setTitle(Utility.getText(-2), null);
			break;
	    case 2: 
			this.dialog.setSoftkey(1, 0);
			this.dialog.setText(0, 1, Utility.getText(-2), null, -1);
			this.dialog.setTitle(Utility.getText(-2), null);
			break;
		case 3:
			this.dialog.setSoftkey(1, 0);
			this.dialog.setText(0, 1, Utility.getText(-2), null, -1);
			this.dialog.setTitle(Utility.getText(-2), null);
			break;
		}
		this.dialog.setStyle(2);
		this.dialog.setBounds(this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
		this.dialog.activate();
	    } else {
		int screenType = newState;
		switch (screenType) {
		case 1000:
		    // With a 240-pixel screen, labelX is 21 and labelWidth is 93, so both fields start at
		    // x 129. Each field moves down half a line per extra label line to sit against its
		    // wrapped label.
		    this.labelX = this.dialogX + 15;
		    int labelWidth = COLUMN_WIDTH - this.labelX;
		    this.firstLabelLines = Menu.wrapText(Utility.getText(164), this.font, labelWidth);
		    this.secondLabelLines = Menu.wrapText(Utility.getText(165), this.font, labelWidth);
		    this.firstLabelY = this.dialogY + 15;
		    this.secondLabelY = this.firstLabelY + this.firstLabelLines.length * this.font.getLineHeight() + 15;
		    this.firstInputX = this.labelX + labelWidth + 15;
		    this.secondInputX = this.labelX + labelWidth + 15;
		    this.firstInputY = this.firstLabelY + (this.firstLabelLines.length - 1) * (this.font.getLineHeight() / 2);
		    this.secondInputY = this.secondLabelY + (this.secondLabelLines.length - 1) * (this.font.getLineHeight() / 2);
		    
		    String firstText = this.session.getPrimaryText();
			String secondText = this.session.getSecondaryText();
		    // A missing stored value becomes an empty field.
		    if (firstText == null) firstText = "";
		    if (secondText == null) secondText = "";

		    firstInput = new TextInput(1, this.font);
		    secondInput = new TextInput(5, this.font);
		    firstInput.setText(firstText);
		    secondInput.setText(secondText);
		    firstInput.commit();
		    secondInput.commit();
		    // Command 21 starts sign-in and command 11 cancels; update checks both.
		    Utility.addCommand(21, 0);
		    Utility.addCommand(11, 1);
		    this.focus = firstInput;
		    break;
		case 1001:
			this.animation = this.session.getAnimation();
			Utility.clearCommands();
			break;
	    default: 
	    	break;
		}
	    }
	    this.elapsed = 0;
	}
	// Growth stops after 512 because state 1001 only needs to know that point has passed.
	if (this.elapsed <= 512) this.elapsed += time;
		
	if (this.state == 1002) {
		result = 2;
	} else if (this.state < 1000) {
	    if (this.dialog != null) {
		int[] event;
		if ((event = this.dialog.update(time)) != null) {
		    // Event type 1 with index 0 starts waiting; type 0 carries a soft-key command handled
		    // per dialog.
		    if (event[0] == 1) {
			if (event[1] == 0) this.nextState = 1001;
		    } else if (event[0] == 0) {
			int command = event[1];
			switch (this.state) {
			case 0: 
			    // In dialog 0, command 21 or 53 starts waiting and 11 cancels.
			    if (command != 21 && command != 53) {
			    	if (command == 11) result = 1;
			    }
				else
				{
				    this.nextState = 1001;
				}
			    break;
			case 1:
				// In dialog 1, command 2 or 53 returns to the fields and 7 cancels.
				if (command == 2 || command == 53) {
					this.nextState = 1000;
				} else if (command == 7) {
					result = 1;
				}
				break;
			case 2:
				if (command == 1 || command == 53) {
					this.nextState = 1000;
				}
				break;
			case 3:
				if (command == 1 || command == 53) {
					this.nextState = 1000;
				}
				break;
			}
		    }
		}
	    }
	} else {
		switch (this.state) {
		case 1000:
				firstInput.update(time);
				secondInput.update(time);
			// Command 21 commits both fields, passes their text to the session and moves to the
			// waiting state.
			if (this.lastCommand == 21) {
				firstInput.commit();
				secondInput.commit();
			    this.nextState = 1001;
			    this.session.signIn(firstInput.text.toString(), secondInput.text.toString());
			    break;
			}

			if (this.lastCommand == 11)
				result = 1;
			break;
		case 1001:
			// After 512, the flow finishes if the session is ready and falls back to dialog 1
			// otherwise.
			if (this.elapsed > 512) this.nextState = this.session.isReady() ? 1002 : 1;
			if (this.animation != null) {
				this.animation.update(time);
			}
		    break;
		}
	}
	// Clearing the command here makes each soft key act on one update only.
	this.lastCommand = -1;
	
	// Any nonzero result tears the screen down to idle, so the next show or applyText starts
	// afresh.
	if (result != 0) {
	    this.dialog = null;
	    this.animation = null;
	    this.state = -1;
	    this.nextState = -1;
	}
	
	return result;
    }


}
