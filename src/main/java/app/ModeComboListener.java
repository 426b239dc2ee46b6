/*
 * Updates the shared state of a HAM_convert instance and many of its Swing controls whenever the
 * combo box this listener is attached to fires an action. actionPerformed runs in a fixed order.
 * It clears ham5Mode, then matches the selected item's text against fixed mode names to set
 * colorSpace and a group of per-mode fields. It then derives boolean mode flags from colorSpace
 * and rebuilds dependent combo and spinner models, tooltips, enabled and visible states,
 * palette-button opacity and the tab list. Later steps read fields written by earlier ones, so
 * reordering the blocks changes the result.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SpinnerNumberModel;

//-----------------------------------------------------------------------------------------------------------------------------
// COMBO BOX ACTION LISTENER CLASS
//-----------------------------------------------------------------------------------------------------------------------------

final class ModeComboListener implements ActionListener
{
	/**
	 * The only state this listener holds. Every read and write in actionPerformed goes through
	 * this reference, so the listener works on the same fields and widgets the rest of the program
	 * uses.
	 */
	private HAM_convert converter; 
	/**
	 * Stores the converter whose fields and widgets change on each event. Nothing is checked here,
	 * so a null argument only shows up as a NullPointerException the first time an action fires.
	 */
	ModeComboListener (HAM_convert obj)
	{
		converter=obj;
	}
	/**
	 * Returns nothing; the result is the new state of converter. Running it again for the same
	 * selection writes the same flags again, but it also resets several user choices each time.
	 * The dithering factor, the color spinner, the palette source index and the selected tab are
	 * all replaced by fixed values further down.
	 */
	@Override
    public final void actionPerformed (ActionEvent evt)
    {
		// The cast needs the event source to be a JComboBox; any other source throws
		// ClassCastException. If the combo has no selection, getSelectedItem returns null and the
		// first equals test below throws a NullPointerException.
		JComboBox combo=(JComboBox)(evt.getSource());
		// Printed only while the frame is showing, so events fired before it appears stay silent.
		// colorSpace is still the previous selection's value here, so the line pairs the old mode
		// number with the newly selected index.
		if (converter.frame.isVisible()) System.out.println("Selected mode: "+converter.colorSpace+"/"+combo.getSelectedIndex());
		// ham5Mode is cleared before matching so that only the HAM5 branch turns it back on. The
		// ciedeToggle tooltip, the merge selection, tripleToggle, debugCheck and the filter and EHB
		// checks all read it further down, so it must be set before those steps.
		converter.ham5Mode=false;
		// Modes are matched on the exact display text of the selected item, so a renamed entry
		// matches no branch. When nothing matches, colorSpace keeps the previous mode's value
		// while ham5Mode is still reset. Note the double space in the Robotron entry, which must
		// match the combo item.
		if (combo.getSelectedItem().toString().equals("Amiga OCS HAM6"))
		{
			// The branches that set colorSpace 0 to 10 and 32 each write the same group:
			// colorSpace, aga256Palette, ham6Mode, extraMode, paletteSize, fivePlanes, ehbPalette
			// and isCompressed, plus the enabled state of five widgets. Because each of them
			// writes every member of that group, none of those values carries over from the
			// previous mode of this kind.
			converter.colorSpace=0;
			converter.aga256Palette=false;
			converter.ham6Mode=true;
			converter.extraMode=false;
			converter.paletteSize=16;
			converter.ditheringCheck.setEnabled(true);
			converter.fivePlanes=false;
			converter.ehbPalette=false;
			converter.isCompressed=false;
			converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true);
			// The mergeCombo and paletteDiversityLabel states written in the branches are
			// provisional. The merge section further down sets both again for every colorSpace.
			// The exception is modes 11 to 13, which keep the merge combo state their branch
			// wrote.
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(false);
		}
		if (combo.getSelectedItem().toString().equals("Amiga AGA HAM8"))
		{
			converter.colorSpace=1;
			converter.aga256Palette=false;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.paletteSize=64;
			// ditheringCheck is disabled only for modes 1, 2, 20, 29 and 31. Nothing later in the
			// method touches it, so the branch values are final.
			converter.ditheringCheck.setEnabled(false);
			converter.fivePlanes=false;
			converter.ehbPalette=false;
			converter.isCompressed=false;
			converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(false);
	    }
		if (combo.getSelectedItem().toString().equals("Amiga AAA HAM10"))
		{
			converter.colorSpace=2;
			converter.aga256Palette=false;
			converter.ham6Mode=false;
			// extraMode is set true only in this branch, and every other branch writes false.
			// After any matched selection, extraMode is therefore true exactly when colorSpace is
			// 2.
			converter.extraMode=true;
			converter.paletteSize=256;
			converter.ditheringCheck.setEnabled (false); 
			converter.fivePlanes=false;
			converter.ehbPalette=false;
			converter.isCompressed=false;
		    converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(false);
	    }
		if (combo.getSelectedItem().toString().equals("Amiga OCS 4-color indexed"))
		{
			converter.colorSpace=3;
			converter.aga256Palette=false;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.paletteSize=4;
			converter.ditheringCheck.setEnabled(true);
		    converter.fivePlanes=false;
		    converter.ehbPalette=false;
			converter.isCompressed=false;
			converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(false);
	    }
		if (combo.getSelectedItem().toString().equals("Amiga OCS 8-color indexed"))
		{
			converter.colorSpace=4;
			converter.aga256Palette=false;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.paletteSize=8;
			converter.ditheringCheck.setEnabled(true); 
		    converter.fivePlanes=false;
		    converter.ehbPalette=false;
			converter.isCompressed=false; 
			converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(false);
	    }
		if (combo.getSelectedItem().toString().equals("Amiga OCS 16-color indexed"))
		{
			converter.colorSpace=5; 
			converter.aga256Palette=false;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.paletteSize=16;
			converter.ditheringCheck.setEnabled(true);
		    converter.fivePlanes=false;
		    converter.ehbPalette=false;
			converter.isCompressed=false; 
			converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(false);
	    }
		if (combo.getSelectedItem().toString().equals("Amiga OCS 32-color indexed"))
		{
			converter.colorSpace=6;
			converter.aga256Palette=false;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.paletteSize=32;
			converter.ditheringCheck.setEnabled(true);
			// fivePlanes is true here and in mode 7 only. Branches above 10 do not write it, but
			// the mode 22 block near the end sets it again from lineColorsCombo.
			converter.fivePlanes=true;
			converter.ehbPalette=false;
			converter.isCompressed=false; 
			converter.formatLabel.setEnabled(true); 
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled(false);
		    converter.paletteDiversityLabel.setEnabled(false);
        }
		if (combo.getSelectedItem().toString().equals("Amiga OCS 64-color EHB"))
		{
			converter.colorSpace=7;
			converter.aga256Palette=false;
			converter.ham6Mode=false;
			converter.extraMode=false;
			// Mode 7 keeps paletteSize at 32 although its entry names more colors. Apart from
			// ehbPalette and the merge combo state, it writes the same values as mode 6.
			converter.paletteSize=32;
			converter.ditheringCheck.setEnabled(true);
		    converter.fivePlanes=true;
		    converter.ehbPalette=true;
			converter.isCompressed=false;
			converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled (true);
			converter.paletteDiversityLabel.setEnabled (false);
	    }
		if (combo.getSelectedItem().toString().equals("Amiga AGA 64-color indexed"))
		{
			converter.colorSpace=8;
			converter.aga256Palette=false;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.paletteSize=64;
			converter.ditheringCheck.setEnabled(true);
		    converter.fivePlanes=false;
		    converter.ehbPalette=false;
			converter.isCompressed=false;
			converter.formatLabel.setEnabled(true); 
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled (false);
			converter.paletteDiversityLabel.setEnabled (false);
	    }
		if (combo.getSelectedItem().toString().equals("Amiga AGA 128-color indexed"))
		{
			converter.colorSpace=9;
			converter.aga256Palette=false;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.paletteSize=128;
			converter.ditheringCheck.setEnabled(true);
		    converter.fivePlanes=false;
		    converter.ehbPalette=false;
			converter.isCompressed=false;
			converter.formatLabel.setEnabled(true); 
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled (false);
			converter.paletteDiversityLabel.setEnabled (false);
	    }
		if (combo.getSelectedItem().toString().equals("Amiga AGA 256-color indexed"))
		{
			converter.colorSpace=10;
			// aga256Palette is written only by the branches for 0 to 10 and 32. After a switch
			// from mode 10 to a block mode such as 11 it stays true, while aga256Mode, recomputed
			// from colorSpace after the branches, becomes false.
			converter.aga256Palette=true;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.paletteSize=256;
			converter.ditheringCheck.setEnabled(true);
		    converter.fivePlanes=false;
		    converter.ehbPalette=false;
			converter.isCompressed=false;
			converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true); 
			converter.mergeCombo.setEnabled (false);
			converter.paletteDiversityLabel.setEnabled (false);
	    }
		// The ZX, C64, Plus/4, MSX and Robotron branches leave paletteSize, aga256Palette, fivePlanes
		// and ehbPalette untouched, so those keep the last Amiga mode's values. Branches 20 to 23, 29 and
		// 31 also leave isCompressed, checked and the block flags as they were.
		if (combo.getSelectedItem().toString().equals("ZX Spectrum 8x8"))
		{
			converter.colorSpace=11;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			// checked and coarseVertical pick the block height among the block modes. Both are
			// false for 11, 14, 17 and 24 to 27. checked alone is true for 12, 15, 18, 28 and 33,
			// and coarseVertical alone for 13, 16 and 19. They are never both true.
			converter.checked=false;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			// formatLabel and formatCombo are enabled by the branches for 0 to 10, 22 and 32, and
			// disabled in every other branch.
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			// For modes 11 to 13 this enabled merge combo lasts to the end of the method. Mode 33
			// enables it too, but the merge section later disables both it and the label, because
			// it keeps them only for 11, 12 and 13.
			converter.mergeCombo.setEnabled(true);
			converter.paletteDiversityLabel.setEnabled (true);
			// Every block mode (11 to 19, 24 to 28 and 33) writes both extendedPalette and
			// backgroundMode, so neither carries over between block modes. extendedPalette is true
			// only for 14, 15, 16 and 28, and backgroundMode only for 17, 18 and 19.
			converter.extendedPalette=false;
			converter.backgroundMode=false;
		}
		if (combo.getSelectedItem().toString().equals("ZX Spectrum 8x1"))
		{
			converter.colorSpace=12;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=true;
			converter.coarseVertical=false;
		    converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(true);
			converter.paletteDiversityLabel.setEnabled (true);
			converter.extendedPalette=false;
			converter.backgroundMode=false;
		}
		if (combo.getSelectedItem().toString().equals("ZX Spectrum 8x2"))
			{
				converter.colorSpace=13;
				converter.ham6Mode=false;
				converter.extraMode=false;
				converter.isCompressed=true;
				converter.checked=false;
				converter.coarseVertical=true;
		        converter.ditheringCheck.setEnabled(true);
				converter.formatLabel.setEnabled(false);
				converter.formatCombo.setEnabled(false);
				converter.mergeCombo.setEnabled(true);
				converter.paletteDiversityLabel.setEnabled (true);
				converter.extendedPalette=false;
				converter.backgroundMode=false;
		}
		if (combo.getSelectedItem().toString().equals("C64 - 2 colors per 8x8 block"))
		{
			converter.colorSpace=14;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=false;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
			converter.extendedPalette=true;
			converter.backgroundMode=false;
		}
		if (combo.getSelectedItem().toString().equals("C64 - 2 colors per 8x1 block"))
		{
			converter.colorSpace=15;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=true;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
			converter.extendedPalette=true;
			converter.backgroundMode=false;
		}
		if (combo.getSelectedItem().toString().equals("C64 - 2 colors per 8x2 block"))
			{
				converter.colorSpace=16;
				converter.ham6Mode=false;
				converter.extraMode=false;
				converter.isCompressed=true;
				converter.checked=false;
				converter.coarseVertical=true;
		        converter.ditheringCheck.setEnabled(true);
				converter.formatLabel.setEnabled(false);
				converter.formatCombo.setEnabled(false);
				converter.mergeCombo.setEnabled(false);
				converter.paletteDiversityLabel.setEnabled (false);
				converter.extendedPalette=true;
				converter.backgroundMode=false;
		}
		if (combo.getSelectedItem().toString().equals("C64 - 4 colors per 4x8 block"))
		{
			converter.colorSpace=17;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=false;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
			converter.extendedPalette=false;
			converter.backgroundMode=true;
		}
		if (combo.getSelectedItem().toString().equals("C64 - 4 colors per 4x1 block"))
		{
			converter.colorSpace=18;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=true;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
			converter.extendedPalette=false;
			converter.backgroundMode=true;
		}
		if (combo.getSelectedItem().toString().equals("C64 - 4 colors per 4x2 block"))
			{
				converter.colorSpace=19;
				converter.ham6Mode=false;
				converter.extraMode=false;
				converter.isCompressed=true;
				converter.checked=false;
				converter.coarseVertical=true;
		        converter.ditheringCheck.setEnabled(true);
				converter.formatLabel.setEnabled(false);
				converter.formatCombo.setEnabled(false);
				converter.mergeCombo.setEnabled(false);
				converter.paletteDiversityLabel.setEnabled (false);
				converter.extendedPalette=false;
				converter.backgroundMode=true;
		}
		if (combo.getSelectedItem().toString().equals("VGA fakemode (fake 18-bit mode)"))
		{
			converter.colorSpace=20;
			converter.ham6Mode=false;
			converter.extraMode=false;
	        // Although its dithering check is off, mode 20 keeps modeCombo enabled below, where
	        // the combo holds the 1x1, 1x3 and 3x1 layout entries instead of dithering methods.
	        converter.ditheringCheck.setEnabled(false);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
		}
		if (combo.getSelectedItem().toString().equals("Color bit depth reducer"))
		{
			converter.colorSpace=21;
			converter.ham6Mode=false;
			converter.extraMode=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(false);
		}
		if (combo.getSelectedItem().toString().equals("Amiga OCS Dynamic HiRes/PCHG software mode"))
		{
			converter.colorSpace=22;
			converter.ham6Mode=false;
			converter.extraMode=false;
	        converter.ditheringCheck.setEnabled(true);
			// Mode 22 is the only branch above 10 that enables formatLabel and formatCombo.
			converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(true);
		}
		if (combo.getSelectedItem().toString().equals("Custom mode"))
		{
			converter.colorSpace=23;
			converter.ham6Mode=false;
			converter.extraMode=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(true);
		}

		if (combo.getSelectedItem().toString().equals("Commodore Plus/4 - 2 colors per 8x8 block"))
		{
			converter.colorSpace=24;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=false;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
			converter.extendedPalette=false;
			converter.backgroundMode=false;
		}
		// The Plus/4 two-row modes leave coarseVertical false. Mode 25 and mode 27 are told apart
		// by the plus4TwoRowMode flag set after the branches, not by coarseVertical.
		if (combo.getSelectedItem().toString().equals("Commodore Plus/4 - 2 colors per 8x2 block"))
		{
			converter.colorSpace=25;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=false;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
			converter.extendedPalette=false;
			converter.backgroundMode=false;
		}
		if (combo.getSelectedItem().toString().equals("Commodore Plus/4 - 4 colors per 4x8 block"))
		{
			converter.colorSpace=26;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=false;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
			converter.extendedPalette=false;
			converter.backgroundMode=false;
		}
		if (combo.getSelectedItem().toString().equals("Commodore Plus/4 - 4 colors per 4x2 block"))
		{
			converter.colorSpace=27;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=false;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
			converter.extendedPalette=false;
			converter.backgroundMode=false;
		}
		if (combo.getSelectedItem().toString().equals("MSX screen 2 - 2 colors per 8x1 block"))
		{
			converter.colorSpace=28;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=true;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
			converter.extendedPalette=true;
			converter.backgroundMode=false;
		}
		if (combo.getSelectedItem().toString().equals("Interlaced - split to odd and even lines"))
		{
			converter.colorSpace=29;
			converter.ham6Mode=false;
			converter.extraMode=false;
	        converter.ditheringCheck.setEnabled(false);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled (false);
		}
		if (combo.getSelectedItem().toString().equals("Amiga OCS HAM5 (experimental)"))
		{
			// HAM5 reuses colorSpace 0, the same value as HAM6, and sets the same fields. The only
			// difference is ham5Mode=true, so every later check on colorSpace==0 applies to HAM5
			// as well.
			converter.colorSpace=0;
			converter.aga256Palette=false;
			converter.ham6Mode=true;
			converter.extraMode=false;
			converter.paletteSize=16; 
	        converter.ditheringCheck.setEnabled(true);
			converter.fivePlanes=false;
			converter.ehbPalette=false;
			converter.isCompressed=false; 
			converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(false);
			converter.ham5Mode=true;
		}
		if (combo.getSelectedItem().toString().equals("MSX2+ screen 12 - 19268-color YJK (experimental)"))
		{
			// No branch sets colorSpace 30, so the values jump from 29 to 31.
			converter.colorSpace=31;
			converter.ham6Mode=false;
			converter.extraMode=false;
	        converter.ditheringCheck.setEnabled(false);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(false);
		}
		if (combo.getSelectedItem().toString().equals("Amiga OCS 2-color indexed"))
		{
			// Mode 32 lies outside 0 to 10, so every later test that treats it like the other
			// indexed modes names it explicitly next to colorSpace<=10.
			converter.colorSpace=32;
			converter.aga256Palette=false;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.paletteSize = 2; 
	        converter.ditheringCheck.setEnabled(true);
			converter.fivePlanes=false;
			converter.ehbPalette = false;
			converter.isCompressed = false; 
			converter.formatLabel.setEnabled(true);
			converter.formatCombo.setEnabled(true);
			converter.mergeCombo.setEnabled(false);
			converter.paletteDiversityLabel.setEnabled(false);
		}
		if (combo.getSelectedItem().toString().equals("Robotron KC85/4  - 2 colors per 8x1 block"))
		{
			converter.colorSpace=33;
			converter.ham6Mode=false;
			converter.extraMode=false;
			converter.isCompressed=true;
			converter.checked=true;
			converter.coarseVertical=false;
	        converter.ditheringCheck.setEnabled(true);
			converter.formatLabel.setEnabled(false);
			converter.formatCombo.setEnabled(false);
			converter.mergeCombo.setEnabled(true);
			converter.paletteDiversityLabel.setEnabled (true);
			converter.extendedPalette=false;
			converter.backgroundMode=false;
		}
		// These flags are recomputed from colorSpace on every event, each true for a single value:
		// 29, 31 and 28. When no branch matched, colorSpace keeps its old value and the flags
		// repeat the previous result.
		converter.interlaceSplitMode = (converter.colorSpace == 29);
		converter.yjkMode = (converter.colorSpace == 31);
		converter.msxScreen2Mode = (converter.colorSpace == 28);
		// The condition reduces to colorSpace<=9, 22 or 32, because its first two terms together
		// cover 0 to 9. For example, colorSpace 9 enables the toggle and colorSpace 10 disables
		// it.
		converter.ciedeToggle.setEnabled(converter.colorSpace <= 2 || (converter.colorSpace >= 3 && converter.colorSpace <= 9) || converter.colorSpace == 22 || converter.colorSpace == 32); 
		// The label reads "Dual" only for 0 to 2; every other mode, including the enabled ones 3
		// to 9, 22 and 32, shows "CIEDE".
		converter.ciedeToggle.setText(converter.colorSpace <= 2 ? "Dual" : "CIEDE");
		// ham5Mode is tested before colorSpace because HAM5 shares colorSpace 0; in the other
		// order HAM5 would get the mode 0 tooltip. HAM5 ends up with the same text as modes 1 and
		// 2.
		if (converter.ham5Mode)
		{
			converter.ciedeToggle.setToolTipText ("<html>Calculate HAM operation that minimises the sum of the error of the current pixel and the next one by using 1 pixel forward prediction.<br>Almost always results in a better picture quality.</html>");
		}
		else
		{
			if (converter.colorSpace == 0)
			{
				converter.ciedeToggle.setToolTipText ("<html>Dual-pixel error calculation. Faster than triple mode but much less efficient. Use only on slow CPUs.</html>");
			}
			else
			{
				if (converter.colorSpace == 1 || converter.colorSpace == 2)
				{
					converter.ciedeToggle.setToolTipText ("<html>Calculate HAM operation that minimises the sum of the error of the current pixel and the next one by using 1 pixel forward prediction.<br>Almost always results in a better picture quality.</html>");
				}
				else
				{
				if (converter.colorSpace == 22)
				{
				converter.ciedeToggle.setToolTipText ("Alternative experimental CIEDE-based color distance function (very slow).");
				}
				else
				{
				converter.ciedeToggle.setToolTipText ("Use more complex CIEDE 2000 color distance function which calculates subjectively closest color.");
				}
				}
			}
		}
		// The four Plus/4 modes are split by three flags: 24 and 25 have two colors per block, 26 and
		// 27 have four, and 25 and 27 are the two-row variants.
		converter.plus4TwoColorMode = converter.colorSpace == 24 || converter.colorSpace == 25;
		converter.plus4FourColorMode = converter.colorSpace == 26 || converter.colorSpace == 27;
		converter.plus4TwoRowMode = converter.colorSpace == 25 || converter.colorSpace == 27;
		// Each flag here is true for one colorSpace, in order 5, 32, 3, 4, 8, 9, 10, 20, 21, 23
		// and 22. Modes 6 and 7 have no flag of their own and are told apart by fivePlanes and
		// ehbPalette. For mode 22 the block near the end overrides ocs4Palette, ocs8Palette and
		// ocs16Palette, so these assignments must come first.
		converter.ocs16Palette = (converter.colorSpace==5);
		converter.ocs2Palette = (converter.colorSpace==32);
		converter.ocs4Palette = (converter.colorSpace==3);
		converter.ocs8Palette = (converter.colorSpace==4);
		converter.aga64Palette = (converter.colorSpace==8);
		converter.aga128Palette = (converter.colorSpace==9);
	    converter.aga256Mode = (converter.colorSpace==10);
	    converter.vgaFakeMode = (converter.colorSpace==20);
	    converter.bitDepthReducerMode = (converter.colorSpace==21);
		converter.isCustomMode = (converter.colorSpace==23);
		converter.pchgMode = (converter.colorSpace==22);
		// The checkbox is enabled only for mode 0 and hidden only for mode 22. The block further
		// down also clears its selection and the slicedHam6 field whenever colorSpace is not 0.
		converter.slicedHam6Check.setEnabled (converter.colorSpace==0);
		converter.slicedHam6Check.setVisible (converter.colorSpace!=22);
	    converter.logCheck.setEnabled(converter.colorSpace==22);
		converter.logCheck.setVisible(converter.colorSpace==22);
		// The dithering index is saved before setModel, because a DefaultComboBoxModel built from
		// an array selects its first entry. The index is restored by position, not by name, so it
		// can land on another method. Index 3, "Sierra Lite" in the list for modes 1 to 10,
		// becomes "Checks (dots)" in the mode 21 list.
		int tempInt=converter.modeCombo.getSelectedIndex();
		// List sizes differ by mode: ten entries for 1 to 10 and 32, five for 23, ten for 0, six
		// for 21, eleven for 22 and five for 20. Every other mode gets three, which covers 11 to
		// 19, 24 to 29, 31 and 33.
		if ((converter.colorSpace!=0 && converter.colorSpace<=10) || converter.colorSpace==32)
	    {
			converter.modeCombo.setModel(new DefaultComboBoxModel(new String[] { "Atkinson", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite", "2-row Sierra", "3-row Sierra", "Checks (ordered)", "Bayer 2x2 (ordered)", "Bayer 8x8 (ordered)", "Checks (lines)" }));
	    }
		else
	    {
	    if (converter.colorSpace==23)
	    {
			converter.modeCombo.setModel(new DefaultComboBoxModel(new String[] { "Atkinson", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Checks (ordered)", "Bayer 8x8 (ordered)" }));
	    }
	else
	{
	    if (converter.colorSpace==0)
	    {
			converter.modeCombo.setModel(new DefaultComboBoxModel(new String[] { "Atkinson", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite", "2-row Sierra", "3-row Sierra", "Checks (dots, discouraged)", "Checks (lines)", "Checks (lines-mixed, optimal)", "Bayer 8x8" }));
	    }
	    else
	    {
	    if (converter.colorSpace==21)
	     {
			converter.modeCombo.setModel(new DefaultComboBoxModel(new String[] { "Bayer (ordered)", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Checks (dots)", "Checks (lines)", "Checks (lines-mixed)" }));
	     }
	     else
	     {
	    if (converter.colorSpace==22)
	     {
			converter.modeCombo.setModel(new DefaultComboBoxModel(new String[] { "Bayer (ordered)", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite","Constrained Sierra Lite", "Bayer+Floyd–Steinberg", "Checks", "Bayer 2x2", "Bayer 4x4", "Bayer 8x8", "Checks (lines)" }));
	     }
	     else
	     {
	    if (converter.colorSpace==20)
	     {
			converter.modeCombo.setModel(new DefaultComboBoxModel(new String[] { "1x1 (more details, color fringing)", "1x3", "1x3 triple height", "3x1", "3x1 triple width" }));
	     }
	     else
	     {
	    converter.modeCombo.setModel(new DefaultComboBoxModel(new String[] { "Bayer (ordered)", "Bayer 4x4 (ordered)", "Floyd–Steinberg" }));
	     }}}}
	     }
		}
		// Every mode but 0 gets a null tooltip, so the mode 0 text does not stay on the combo
		// after a switch.
		if (converter.colorSpace==0)
		{
			converter.modeCombo.setToolTipText("Checks (lines-mixed) is very mild form of dithering designed specially for HAM6 that does not add additional noise like other methods resulting in less artefacting than, for example Floyd-Steinberg."); 
		}
		else
		{
			converter.modeCombo.setToolTipText(null); 
		}
		// Mode 0 always selects index 8, "Checks (lines-mixed, optimal)" in its list, whatever was
		// chosen before.
		if (converter.colorSpace==0) converter.modeCombo.setSelectedIndex(8);
		else
		{
			// An old index that still fits the new list is reused as is. When it falls off the
			// end, for example index 7 moving to a three-entry list, the fallback is index 1, or
			// index 6 for mode 22. If isLocked is set or the mode is 26 or 27, index 0 is used
			// instead. A saved -1 passes the size test and is restored, leaving no selection.
			if (tempInt>=converter.modeCombo.getModel().getSize())
			{
				// Prints the old index against the new list size, for example "7>=3", only while
				// the frame is visible.
				if (converter.frame.isVisible()) System.out.println(tempInt+">="+converter.modeCombo.getModel().getSize());
				if (!converter.isLocked && converter.colorSpace!=26 && converter.colorSpace!=27)
				{ 
					if (converter.colorSpace==0) converter.modeCombo.setSelectedIndex(8);
					else 
					{
					if (converter.colorSpace==22) converter.modeCombo.setSelectedIndex(6);
					else converter.modeCombo.setSelectedIndex(1);
					}
				}
				else converter.modeCombo.setSelectedIndex(0);
			}
			else converter.modeCombo.setSelectedIndex(tempInt);
		}
		
		// The red, green and blue spinners and their labels are shown only for modes 21 and 23;
		// every other mode hides all six.
		if (converter.colorSpace==21 || converter.colorSpace==23)
		{
        converter.redLabel.setVisible (true);
	    converter.redSpinner.setVisible (true);
	  	converter.greenLabel.setVisible (true);
	    converter.greenSpinner.setVisible (true);
	  	converter.blueLabel.setVisible (true);
	    converter.blueSpinner.setVisible (true);
		}
		else
		{
	    converter.redLabel.setVisible(false);
		converter.redSpinner.setVisible(false);
		converter.greenLabel.setVisible(false);
		converter.greenSpinner.setVisible(false);
		converter.blueLabel.setVisible(false);
	    converter.blueSpinner.setVisible(false); 
		}
		// The test covers 0, 3 to 28 and 32, so only 1, 2, 29, 31 and 33 reach the else branch.
		// The flag read here is converter.ditherEnabled, not ditheringCheck. Mode 20 keeps
		// modeCombo enabled even with ditherEnabled false, while its factor spinner and label stay
		// disabled.
		if ((converter.colorSpace>=3&&converter.colorSpace<=20) || converter.colorSpace==32 || converter.colorSpace==0 || converter.colorSpace==21 || converter.colorSpace==22 || converter.colorSpace==23 || converter.colorSpace==24 || converter.colorSpace==25 || converter.colorSpace==26 || converter.colorSpace==27 || converter.colorSpace==28) 
		{ 
			converter.modeCombo.setEnabled (converter.ditherEnabled || converter.colorSpace==20);
			converter.factorSpinner.setEnabled (converter.ditherEnabled && converter.colorSpace!=20);
			converter.factorLabel.setEnabled (converter.ditherEnabled && converter.colorSpace!=20);
		}
		else 
		{ 
			converter.modeCombo.setEnabled(false);
			converter.factorSpinner.setEnabled(false);
		    converter.factorLabel.setEnabled(false);
		}
		// Replacing the spinner model discards the user's factor on every mode change. Mode 22
		// gets a range of 0 to 100 and is set to 0. Every other mode gets 5 to 100 in steps of 5
		// and stays at 100.
		if (converter.colorSpace==22)
		{
			converter.factorSpinner.setModel(new SpinnerNumberModel(100,0,100,5));
			converter.factorSpinner.setToolTipText("<html>Propagation factor (no effect on Bayer dithering due to lack of error propagation)<br>\r\n0 = recommended value</html>");
			converter.factorSpinner.setValue(0);
		}
		else 
		{
			converter.factorSpinner.setModel(new SpinnerNumberModel(100,5,100,5));
			converter.factorSpinner.setToolTipText("<html>Propagation factor (no effect on Bayer dithering due to lack of error propagation)<br>\r\nTypical values: 100%, 85%, 75%</html>");
			converter.factorSpinner.setValue(100);
		}
		// Mode 0 gets seven palette sources and other modes the first four of the same list, so
		// index 1, selected next, names the same entry in both.
		if (converter.colorSpace==0) converter.formatCombo.setModel(new DefaultComboBoxModel(new String[] { "Fixed: 4-bit grayscale (OCS)/RGB 453-level (AGA)", "Optimized: build-in palette generator", "External: JASC pal file/IFF image", "Internal palette editor", "Blank+fixed RGBG HAM pattern", "Blank+fixed RGBG/BGRG HAM pattern", "Blank+fixed fakemode pattern" }));
		else converter.formatCombo.setModel(new DefaultComboBoxModel(new String[] { "Fixed: 4-bit grayscale (OCS)/RGB 453-level (AGA)", "Optimized: build-in palette generator", "External: JASC pal file/IFF image", "Internal palette editor" }));
		// The palette source is reset to index 1 on every mode change. With that index selected,
		// the index 2 test below is false unless another listener on formatCombo changes the
		// selection. The palette-file label, path field and browse button then end disabled.
		converter.formatCombo.setSelectedIndex(1);
		if ((converter.colorSpace<=10) && (converter.slicedHam6))
		{
			converter.formatCombo.setSelectedIndex(1);
		}
	    boolean tempBoolean=(((converter.colorSpace<=10)||(converter.colorSpace==32))&&(converter.formatCombo.getSelectedIndex()==2));
		converter.paletteFileLabel.setEnabled(tempBoolean);
		converter.pathField.setEnabled(tempBoolean);
		converter.browseButton.setEnabled(tempBoolean);
		// tempBoolean is reused with a new meaning, true only for modes 0 to 2. It decides whether
		// mapToggle is enabled, while mapToggle is visible for 0 to 10 and 32.
		tempBoolean=(converter.colorSpace<=2);
		converter.mapToggle.setVisible((converter.colorSpace<=10)||(converter.colorSpace==32));
		converter.mapToggle.setEnabled(tempBoolean);
		// ham8Mode is derived here from colorSpace, while ham6Mode is written by each branch. HAM5
		// sets ham6Mode true and leaves ham8Mode false.
		converter.ham8Mode = (converter.colorSpace==1);
		// The IFF, hires and interlace toggles are shown for 0 to 10, 22 and 32. They are enabled
		// for the same set except mode 2, which sees them visible but disabled.
		converter.iffToggle.setVisible((converter.colorSpace<=10)||(converter.colorSpace==32)||(converter.colorSpace==22));
		converter.iffToggle.setEnabled(((converter.colorSpace<=10) && (converter.colorSpace!=2))||(converter.colorSpace==32)||(converter.colorSpace==22));
		converter.hiresToggle.setVisible((converter.colorSpace<=10)||(converter.colorSpace==32)||(converter.colorSpace==22));
		converter.hiresToggle.setEnabled(((converter.colorSpace<=10) && (converter.colorSpace!=2))||(converter.colorSpace==32)||(converter.colorSpace==22));
		converter.laceToggle.setVisible((converter.colorSpace<=10)||(converter.colorSpace==32)||(converter.colorSpace==22));
		converter.laceToggle.setEnabled(((converter.colorSpace<=10) && (converter.colorSpace!=2))||(converter.colorSpace==32)||(converter.colorSpace==22));
	    // For any mode but 0 the sliced option is unchecked and disabled, so the assignment below
	    // reads false. For mode 0, slicedHam6 follows whatever the checkbox already holds.
	    if (converter.colorSpace!=0)
	    {
	    converter.slicedHam6Check.setEnabled(false);
	    converter.slicedHam6Check.setSelected(false);
	    converter.slicedHam6=false;
	    }
		converter.slicedHam6=converter.slicedHam6Check.isSelected();
		// Mode 7 gets a seven-step merge list. mergeLevel is clamped to 3 and written back, so a
		// stored 5 becomes 3 and stays 3 after a later switch to another mode.
		if (converter.colorSpace==7)
		{
			converter.paletteDiversityLabel.setText("Pal. diversity");
			converter.mergeCombo.setModel(new DefaultComboBoxModel(new String[] {"0 (safest)", "1", "2", "3", "4", "5", "6 (most aggressive)"} ));
			converter.mergeLevel=converter.mergeLevel<=3?converter.mergeLevel:3;
			converter.mergeCombo.setSelectedIndex(converter.mergeLevel);
			tempBoolean=true;
			converter.paletteDiversityLabel.setEnabled (tempBoolean);
			converter.mergeCombo.setEnabled (tempBoolean);
			converter.mergeCombo.setToolTipText("Similar color removal strength"); 
			// The merge combo sits at x=112 with width 272 for every mode except 22, which moves
			// it to x=216 with width 84.
			converter.mergeCombo.setBounds(112,125,272,20);
		}
		else
		{
		// Covers every colorSpace above 10 except 32. The label is enabled first, and the inner
		// branches decide the merge combo.
		if ((converter.colorSpace>10) && (converter.colorSpace!=32))
		{
			converter.paletteDiversityLabel.setEnabled(true);
			converter.mergeCombo.setToolTipText(null); 
			
			if (converter.colorSpace==22)
			{
			converter.mergeCombo.setToolTipText("Color change limit. High values may not be supported on real hardware."); 
			converter.paletteDiversityLabel.setText("Colors per line"); 
			// The per-line color count follows lineColorsCombo's index. Index 0 gives 4, 1 gives 8
			// and 2 gives 16. Any other index, including -1 for no selection, gives 32. Hires is
			// selected only for 16 colors or fewer, and interlace is always selected.
			int tempNumColors=4;
			if (converter.lineColorsCombo.getSelectedIndex()==0) tempNumColors=4; else
			if (converter.lineColorsCombo.getSelectedIndex()==1) tempNumColors=8; else
			if (converter.lineColorsCombo.getSelectedIndex()==2) tempNumColors=16;
			else tempNumColors=32;
			converter.hiresToggle.setSelected (tempNumColors<=16);
			converter.laceToggle.setSelected (true);
			// The list holds one entry per color, from "1 modif." up to the count. The selection
			// is the last entry for 4 or 8 colors (index 3 or 7) and index 6, "7 modif.", for 16
			// or 32.
			String items[]=new String[tempNumColors];
			for (int i=0;i<tempNumColors;i++) items[i]=(i+1)+" modif.";
			converter.mergeCombo.setModel(new DefaultComboBoxModel(items) );
		    converter.mergeCombo.setSelectedIndex(tempNumColors>=16?6:tempNumColors-1);
		    converter.mergeCombo.setVisible(true);
		    converter.mergeCombo.setEnabled(true);
			converter.mergeCombo.setBounds(216,125,84,20);
			}
			else
			{
			// Only modes 11 to 13 keep the label and merge combo enabled here. Every other mode
			// reaching this branch ends with both disabled, including 33 whose own branch enabled
			// them. All of them still get the same three-entry list.
			if ((converter.colorSpace!=11) && (converter.colorSpace!=12)&& (converter.colorSpace!=13)) { converter.paletteDiversityLabel.setEnabled (false); converter.mergeCombo.setEnabled (false); }
			converter.paletteDiversityLabel.setText("ZX palette");
			converter.mergeCombo.setModel(new DefaultComboBoxModel(new String[] {"bright0+bright1", "bright0 only", "bright1 only"} )); 
			converter.mergeCombo.setBounds(112,125,272,20);
			}
		}
		else 
		{
			// Modes 0 to 10 and 32, except 7, get a ten-step list. A stored mergeLevel above 9 is
			// replaced by 5 rather than clamped, so 12 becomes 5. HAM5 always shows index 2 and
			// leaves mergeLevel unchanged.
			converter.paletteDiversityLabel.setText("Pal. diversity");
			converter.mergeCombo.setModel(new DefaultComboBoxModel(new String[] {"0 (fastest)", "1 (safest)", "2", "3", "4", "5", "6", "7", "8", "9 (most aggressive)"} ));
			converter.mergeLevel=converter.mergeLevel<=9?converter.mergeLevel:5;
		    if (!converter.ham5Mode) { converter.mergeCombo.setSelectedIndex(converter.mergeLevel); }
			else { converter.mergeCombo.setSelectedIndex(2); }
			// These are the modes whose merge combo this branch enables. A later check then narrows
			// them again to the "Optimized" palette source.
			tempBoolean=((converter.colorSpace==0)||(converter.colorSpace==3)||(converter.colorSpace==4)||(converter.colorSpace==5)||(converter.colorSpace==6)||(converter.colorSpace==32));
			converter.paletteDiversityLabel.setEnabled (tempBoolean);
			converter.mergeCombo.setEnabled (tempBoolean);
			converter.mergeCombo.setToolTipText ("<html>Similar color removal strength.<br>\r\n0: 1 iteration, duplicates produced during the colorspace conversion are eliminated by decreasing their brightness to produce new unique colors).<br>\r\n1: Multiple iterations, remove duplicates, repeat with decreasing source palette size until there are no more colors than allowed.<br>\r\n2 and higher: Multiple iterations, remove duplicates and similar colors. Higher mode number-less similar color removing.</html>"); 
		    converter.mergeCombo.setBounds(112,125,272,20);
		}}
		// Mode 23 hides the merge combo and shows the color count spinner and colorQuantizerCombo
		// instead. Every other mode shows the merge combo again and hides those two;
		// colorQuantizerCombo is hidden there but not disabled.
		if (converter.colorSpace==23)
		{
			converter.paletteDiversityLabel.setEnabled(true);
			converter.paletteDiversityLabel.setText("Color limit");
			converter.mergeCombo.setVisible (false);
			converter.mergeCombo.setEnabled (false);
			converter.colorCountSpinner.setEnabled (true);
			converter.colorCountSpinner.setVisible (true);
			converter.colorQuantizerCombo.setEnabled (true);
			converter.colorQuantizerCombo.setVisible (true);
		}
		else 
		{
			converter.mergeCombo.setVisible (true);
			converter.colorCountSpinner.setEnabled (false);
			converter.colorCountSpinner.setVisible (false);
			converter.colorQuantizerCombo.setVisible (false);
		}
			// The accurate mode check is shown and enabled only for mode 22.
			converter.accurateModeCheck.setVisible (converter.colorSpace==22);
			converter.accurateModeCheck.setEnabled (converter.colorSpace==22);
			// For the PCHG mode, the compression index reuses the flag combinations of the indexed
			// modes and overrides the values set after the branches. Index 0 gives ocs4Palette as in
			// mode 3, and 1 gives ocs8Palette as in mode 4. Index 2 gives ocs16Palette as in mode 5, and 3
			// gives fivePlanes as in mode 6. Anything else gives fivePlanes plus ehbPalette as in mode
			// 7. This block must stay after those assignments.
			if (converter.colorSpace==22)
			{
		    // lineColorsCombo is the same combo read for the per-line color count above, so one
		    // index drives both. Index 2 gives sixteen merge entries and sets ocs16Palette. Index
		    // -1 falls through to the case with both fivePlanes and ehbPalette, alongside a count
		    // of 32.
		    if (converter.lineColorsCombo.getSelectedIndex()==0)
			{
				converter.ocs4Palette = true;
				converter.ocs8Palette = false;
				converter.ocs16Palette = false; 
				converter.fivePlanes = false;
			    converter.ehbPalette = false;
			}
			else
			{
		    if (converter.lineColorsCombo.getSelectedIndex()==1) 
			{
				converter.ocs4Palette = false;
				converter.ocs8Palette = true;
				converter.ocs16Palette = false; 
				converter.fivePlanes = false;
			    converter.ehbPalette = false;
			}
			else
			{
			if (converter.lineColorsCombo.getSelectedIndex()==2)
			{
				converter.ocs4Palette = false;
				converter.ocs8Palette = false;
				converter.ocs16Palette = true; 
				converter.fivePlanes = false;
			    converter.ehbPalette = false;
			}
			else
			{
		    if (converter.lineColorsCombo.getSelectedIndex()==3)
			{
				converter.ocs4Palette = false;
				converter.ocs8Palette = false;
				converter.ocs16Palette = false; 
				converter.fivePlanes = true;
			    converter.ehbPalette = false;
			}
			else
			{
				converter.ocs4Palette = false;
				converter.ocs8Palette = false;
				converter.ocs16Palette = false; 
				converter.fivePlanes = true;
			    converter.ehbPalette = true;
			}}}}
			}
		
		// Palette buttons are shown only for 0 to 10, 22 and 32, but the opacity below is set for
		// every button, shown or hidden.
		tempBoolean=(converter.colorSpace<=10)||(converter.colorSpace==22)||(converter.colorSpace==32);
		for (int i=0;i<converter.paletteButtons.length;i++)
		{
			converter.paletteButtons[i].setVisible (tempBoolean);
			// entries beyond the palette size of the current mode are drawn transparent
			if 	(!((converter.is2ColorPalette() && i>=2) || (converter.is4ColorPalette() && i>=4) || (converter.is8ColorPalette() && i>=8) 
					||(converter.is16ColorPalette() && i>=16) || (converter.is32ColorPalette() && i>=32) 
					||(converter.is64ColorPalette() || converter.isEhbPalette() ) && i>=64 || (converter.is128ColorPalette() && i>=128))
			)
			{
				// A button stays opaque when its index is below the limit of whichever palette
				// method reports true. With is16ColorPalette true, button 3 is opaque and button
				// 20 is not. The 64 limit applies when is64ColorPalette or isEhbPalette reports
				// true. When no method reports true, every button is opaque.
				converter.paletteButtons[i].setOpaque (true);
			}
			else 
			{
				converter.paletteButtons[i].setOpaque (false);
			}
			// A repaint is requested for each button so the new opacity is drawn.
			converter.paletteButtons[i].repaint();
		}
		
		// smoothCheck covers 0 to 10 and 32, and compressBodyCheck the same modes except 2, plus
		// 22.
		converter.smoothCheck.setEnabled (converter.colorSpace<=10 || converter.colorSpace==32);
		converter.compressBodyCheck.setEnabled ((converter.colorSpace<=10 && converter.colorSpace!=2) || converter.colorSpace==22 || converter.colorSpace==32);
		converter.extraHam6PaletteCheck.setEnabled(converter.colorSpace==0);
		converter.turboCheck.setEnabled(converter.colorSpace==0);
		// The turbo text, bounds and tooltip are written only for mode 0. Other modes leave the
		// checkbox's text and position as they were, while it is disabled for them.
		if (converter.colorSpace==0)
		{
			converter.turboCheck.setText("Turbo mode"); 
			converter.turboCheck.setBounds(25,110,360,23); 
			converter.turboCheck.setToolTipText("Reduce source palette for a big speed boost (and still good quality).");
		}
		converter.interlaceCombo.setEnabled(converter.colorSpace==0);
		// The palette editor, quantizer label and quantizer combo all share the same mode set: 0 to
		// 10, 22 and 32.
		converter.paletteEditorPanel.setVisible(converter.colorSpace<=10 || converter.colorSpace==22 || converter.colorSpace==32);
		if (converter.colorSpace==0 || converter.colorSpace==3 || converter.colorSpace==4 || converter.colorSpace==5 || converter.colorSpace==6 || converter.colorSpace==32)
		{
		converter.paletteDiversityLabel.setEnabled (converter.formatCombo.getSelectedIndex()==1);
		converter.mergeCombo.setEnabled(converter.formatCombo.getSelectedIndex()==1);
		}
		converter.alphaCheck.setEnabled(converter.colorSpace<=10 || converter.colorSpace==32);
		if (converter.colorSpace==22) converter.iffToggle.setToolTipText("PCHG IFF export (experimental)"); else converter.iffToggle.setToolTipText("ILBM IFF saving switch");
		// colorModeCombo and lineColorsCombo are shown only for mode 22, the only mode that reads
		// the lineColorsCombo index in this method.
		converter.colorModeCombo.setEnabled (converter.colorSpace==22);
		converter.colorModeCombo.setVisible (converter.colorSpace==22);
		converter.lineColorsCombo.setEnabled (converter.colorSpace==22);
		converter.lineColorsCombo.setVisible (converter.colorSpace==22);
		// tripleToggle and debugCheck are usable only in HAM6 and HAM8, and not in HAM5.
		converter.tripleToggle.setEnabled(converter.colorSpace<=1 && !converter.ham5Mode);
		converter.tripleToggle.setVisible((converter.colorSpace<=10) || (converter.colorSpace==32));
		converter.borderCheck.setEnabled((converter.colorSpace==22));
		converter.borderCheck.setVisible((converter.colorSpace==22));
		// autoCropCheck and bitplaneBox test colorSpace alone, so unlike tripleToggle and
		// debugCheck they stay enabled for HAM5 as well.
		converter.autoCropCheck.setEnabled((converter.colorSpace<=1));
		converter.bitplaneBox.setEnabled(converter.colorSpace<=1);
		converter.debugCheck.setEnabled(converter.colorSpace<=1 && !converter.ham5Mode);
		converter.debugCheck.setVisible(converter.colorSpace!=22);
		// The spinner is enabled for 0, 1 and 7. The value that remains is the new model's initial
		// value, not the one set just before it. Mode 0 ends at 16 in 2 to 16, mode 1 at 64 in 2
		// to 64, and every other mode at 0 in 0 to 255.
		converter.colorSpinner.setEnabled(converter.colorSpace==0||converter.colorSpace==1||converter.colorSpace==7);
		if (converter.colorSpace==0) 
		{ 
			converter.colorSpinner.setValue(16); 
			converter.colorSpinner.setModel(new SpinnerNumberModel(16,2,16,1));
		}
		else
		{
			if (converter.colorSpace==1) 
			{ 
			  converter.colorSpinner.setValue(64);
			  converter.colorSpinner.setModel(new SpinnerNumberModel(64,2,64,1));
			}
			else
			{
		     converter.colorSpinner.setValue(0);
			 converter.colorSpinner.setModel(new SpinnerNumberModel(0,0,255,1));
			}
		}
		// The label text follows the spinner's range: a color count for modes 0 and 1, and a
		// minimum index otherwise. Among the other modes, it is enabled only for 7.
		converter.levelLabel.setEnabled(converter.colorSpace==0||converter.colorSpace==1||converter.colorSpace==7);
		if (converter.colorSpace==0||converter.colorSpace==1)
		{
			converter.levelLabel.setText("Enabled palette colors");
		}
		else
		{
			converter.levelLabel.setText("Minimum enabled palette index");
		}
		// Both tabs are removed and added again, so Preview, when present, sits just before
		// Credits at the end of the tab list. Preview is added only for 0 to 10, 22 and 32. Index
		// 1 is positional, so the tab it selects depends on the tabs already in mainTabs. It
		// throws IndexOutOfBoundsException if fewer than two tabs remain.
		converter.mainTabs.remove(converter.fileScrollPane);
		converter.mainTabs.remove(converter.creditsPanel);
		if (converter.colorSpace<=10 || converter.colorSpace==22 || converter.colorSpace==32) converter.mainTabs.addTab("Preview",null, converter.fileScrollPane,null);
		converter.mainTabs.addTab("Credits",null, converter.creditsPanel,null);
		converter.mainTabs.setSelectedIndex (1);
		converter.colorQuantizerLabel.setEnabled (converter.colorSpace<=10 || converter.colorSpace==22 || converter.colorSpace==32);
		converter.quantizerCombo.setEnabled (converter.colorSpace<=10 || converter.colorSpace==22 || converter.colorSpace==32);
		// The CPU thread label and combo are enabled only for modes 0 to 2 and 7.
		converter.cpuThreadsLabel.setEnabled (converter.colorSpace<=2 || converter.colorSpace==7);
		converter.cpuThreadsCombo.setEnabled (converter.colorSpace<=2 || converter.colorSpace==7);
		// filterCheck is shown and enabled only in HAM5. ehbOptimizationCheck is hidden in HAM5
		// and otherwise visible in every mode, but it is enabled only for 7, like
		// ehbAnimationCheck.
		converter.filterCheck.setVisible (converter.ham5Mode); 
		converter.filterCheck.setEnabled(converter.ham5Mode); 
		converter.ehbOptimizationCheck.setVisible (!converter.ham5Mode); 
		converter.ehbOptimizationCheck.setEnabled (converter.colorSpace==7);
		converter.ehbAnimationCheck.setEnabled (converter.colorSpace==7);
		// HAM6 and HAM5 force tripleToggle on, ciedeToggle off and dualMode off. HAM8 and HAM10
		// force the opposite. Each happens only when tripleToggle is in the other state, so a
		// matching state is left as it is.
		if (converter.colorSpace==0 && !converter.tripleToggle.isSelected()) 
		{ converter.ciedeToggle.setSelected(false); converter.tripleToggle.setSelected(true); converter.dualMode=false; }
		else
		if ((converter.colorSpace==1||converter.colorSpace==2) && converter.tripleToggle.isSelected())
		{ converter.tripleToggle.setSelected(false); converter.ciedeToggle.setSelected(true); converter.dualMode=true; }
		// dualMode is written only when one of the two branches above fires, so this prints either
		// the value just forced or the one left from before.
		if (converter.frame.isVisible()) System.out.println(converter.dualMode);
		// blackBorderCheck covers 0 to 10 and 32. In the next test, && binds before ||, so
		// serpentineCheck covers 3 to 10, or 32.
		converter.blackBorderCheck.setEnabled(converter.colorSpace<=10 || converter.colorSpace==32);
		converter.serpentineCheck.setEnabled(converter.colorSpace>=3 && converter.colorSpace<=10 || converter.colorSpace==32);
	}
}
