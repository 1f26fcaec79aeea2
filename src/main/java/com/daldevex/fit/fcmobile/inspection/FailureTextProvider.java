/*
 * Builds localized failure messages. Each method checks pass flags in an evaluation or zone
 * result, and for every failed check it looks up a message by resource key and fills it with
 * limits from the profile or the zone rules. The two single checks return an empty string when
 * they pass. The zone methods return a list that is empty when everything passes and is otherwise
 * in the order of the checks. Count and sum keys carry a bracket suffix that marks which optional
 * minimum limits are set, and the arguments follow the same order.
 */
package com.daldevex.fit.fcmobile.inspection;

import com.daldevex.fit.fcmobile.profiles.InspectionCriteria;
import com.daldevex.fit.fcmobile.profiles.InspectionZone;
import com.daldevex.fit.fcmobile.profiles.UnitType;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FailureTextProvider
{
        /**
         * Fixed-point text with the given number of decimals; every caller passes 1, so 12.34
         * becomes 12.3 and 5 becomes 5.0.
         */
        private static String format(double val, int decimals)
        {
		return String.format(Locale.US, "%." + decimals + "f", val); // must use US local for numeric to format the decimal point as a period
        }
        
        /**
         * Looks up the text for a resource key and fills its format specifiers. Extra args are
         * ignored, but a text that asks for more args than are supplied throws, so each resource
         * text must match the argument list built for its key. This call uses the default locale,
         * while most limits arrive already as text from format.
         */
        private static String Localize(String res, Object... args)
        {
        	return String.format(RStringResolver.getLocalized(res), args);
        }

        /**
         * Gives empty text when core saturation passes; otherwise the FAIL:CoreSat message with
         * the profile's maximum percent, e.g. 2.5 shown as 2.5.
         */
        public static String GetCoreSaturationFailure(EvaluationResult eval, InspectionCriteria profile)
        {
                String failText = new String();
                if (!eval.PassesCoreSaturation)
                        failText = Localize("FAIL:CoreSat", format(profile.MaxCoreSaturationPercent, 1));

                return failText;
        }

        /**
         * Same pattern, using the profile's maximum epoxy ring gap.
         */
        public static String GetEpoxyRingGapFailure(EvaluationResult eval, InspectionCriteria profile)
        {
                String failText = new String();
                if (!eval.PassesEpoxyRingGap)
                        failText = Localize("FAIL:Epoxy", format(profile.MaxEpoxyRingGap, 1));

                return failText;
        }

        public static List<String> GetScratches(InspectionZone rules, ZoneEvaluationResult result)
        {
                List<String> failText = new ArrayList<String>();
                
                if (!result.PassesMaxScratchWidth)
                	failText.add(Localize("S-W", format(rules.MaximumScratchWidth, 1)));
                
                // A count failure uses S-N[W] with the minimum width when one is set, else S-N
                // with the maximum count run through format, so a maximum of 5 shows as 5.0;
                // neither key gets both values.
                if (!result.PassesMaxNumScratches) {
                	if (rules.MinimumScratchWidth > 0)
                		failText.add(Localize("S-N[W]", format(rules.MinimumScratchWidth, 1)));
                	else
                		failText.add(Localize("S-N", format(rules.MaximumNumScratches, 1)));
                }

                return failText;
        }

        public static List<String> GetDefects(InspectionZone rules, ZoneEvaluationResult result)
        {
                List<String> failText = new ArrayList<String>();
                
                if (!result.PassesMaxDefectDiam)
                    failText.add(Localize("D-D", format(rules.MaximumDefectDiameter, 1)));
                
                // Suffix [_] means no minimum diameter is set; [D] means one is set, and its value
                // is the first shared argument, giving keys such as D-N[D].
                String replString = "[_]";
                List<Object> args = new ArrayList<Object>();

                if (rules.MinimumDefectDiameter > 0)
                {
                	replString = "[D]";
                	args.add(format(rules.MinimumDefectDiameter, 1));
                }
                
                // Copy, so that inserting the count leaves args untouched; the area sum message
                // starts again from args.
                List<Object> argsDefect = new ArrayList<Object>(args);

                if (!result.PassesMaxNumDefects) {
                	// The maximum count goes first, so D-N[D] gets the count, then the minimum
                	// diameter.
                	argsDefect.add(0, rules.MaximumNumDefectParticles);
                	failText.add(Localize("D-N" + replString, argsDefect.toArray()));
                }
                
                if (!result.PassesMaxDefectAreaSum)
                {
                        double replVal;
                        String replUnits;
                        String add;
                        if (rules.MaxDefectAreaSumUnitType == UnitType.Absolute)
                        {
                                replVal = rules.MaximumDefectAreaSum;
                                replUnits = "A";
                        }
                        else
                        {
                                // A relative limit is shown as a percent of zone area: a maximum
                                // of 50 in a zone of 1000 gives 50*100/1000 = 5.0 under key
                                // D-AS[_]P; an absolute limit keeps its value under suffix A.
                                replVal = (rules.MaximumDefectAreaSum * 100) / rules.GetZoneArea();
                                replUnits = "P";
                        }

                        argsDefect = new ArrayList<Object>(args);
                        add = format(replVal, 1);
                        argsDefect.add(add);
                        failText.add(Localize("D-AS" + replString + replUnits, argsDefect.toArray()));
                }
                
                return failText;
        }

        public static List<String> GetContamination(InspectionZone rules, ZoneEvaluationResult result)
        {
                List<String> failText = new ArrayList<String>();
                
                if (!result.PassesMaxDirtDiam)
                	failText.add(Localize("C-D", format(rules.MaximumDirtDiameter, 1)));
                
                if (!result.PassesMaxDirtArea)
                        failText.add(Localize("C-A", format(rules.MaximumDirtArea, 1)));
                
                // Each slot of [__] turns into a letter when that minimum is set: position 1
                // becomes D for diameter and position 2 becomes A for area. The keys then read
                // [__], [D_], [_A] or [DA], and args hold the minimums in the same order.
                StringBuilder sb = new StringBuilder("[__]");
                List<Object> args = new ArrayList<Object>();
                if (rules.MinimumDirtDiameter > 0)
                {
                	sb.setCharAt(1, 'D');
                	args.add(format(rules.MinimumDirtDiameter, 1));
                }
                if (rules.MinimumDirtArea > 0)
                {
                	sb.setCharAt(2, 'A');
                	args.add(format(rules.MinimumDirtArea, 1));
                }
                String replString = sb.toString();

                List<Object> argsDirt = new ArrayList<Object>(args);
                if (!result.PassesMaxNumDirtParticles) {
                	// The count comes first, then any minimums, e.g. C-N[DA] gets the count, the
                	// minimum diameter and the minimum area.
                	argsDirt.add(0, rules.MaximumNumDirtParticles);
                	failText.add(Localize("C-N" + replString, argsDirt.toArray()));
                }
                
                if (!result.PassesMaxDirtDiamSum) {
                	// A fresh copy, so the count from the message above is not carried over; the
                	// sum limit goes last.
                	argsDirt = new ArrayList<Object>(args);
                	argsDirt.add(format(rules.MaximumDirtDiameterSum, 1));
                	failText.add(Localize("C-DS" + replString, argsDirt.toArray()));
                }
                
                if (!result.PassesMaxDirtAreaSum)
                {
                        double replVal;
                        String replUnits;
                        if (rules.MaxDirtAreaSumUnitType == UnitType.Absolute)
                        {
                                replVal = rules.MaximumDirtAreaSum;
                                replUnits = "A";
                        }
                        else
                        {
                                // Same choice between an absolute value and a percent of zone area
                                // as for defects.
                                replVal = (rules.MaximumDirtAreaSum * 100) / rules.GetZoneArea();
                                replUnits = "P";
                        }
                        argsDirt = new ArrayList<Object>(args);
                    	argsDirt.add(format(replVal, 1));
                    	failText.add(Localize("C-AS" + replString + replUnits, argsDirt.toArray()));
                }
                              
                return failText;
        }

        public static List<String> GetPitsAndChips(InspectionZone rules, ZoneEvaluationResult result)
        {
                List<String> failText = new ArrayList<String>();

                if (!result.PassesMaxChipDiam)
                    failText.add(Localize("PC-D", format(rules.MaximumChipDiameter, 1)));
                
                if (!result.PassesMaxChipArea)
                	failText.add(Localize("PC-A", format(rules.MaximumChipArea, 1)));

                if (!result.PassesMaxChipRadExt)
                	failText.add(Localize("PC-R", format(rules.MaximumChipRadialExtent, 1)));
                
                // Three slots, for minimum diameter, area and radial extent; with only area and
                // radial extent set, the suffix is [_AR] and args hold those two minimums in that
                // order.
                StringBuilder sb = new StringBuilder("[___]");
                List<Object> args = new ArrayList<Object>();

                if (rules.MinimumChipDiameter > 0)
                {
                	sb.setCharAt(1, 'D');
                	args.add(format(rules.MinimumChipDiameter, 1));
                }
                if (rules.MinimumChipArea > 0)
                {
                	sb.setCharAt(2, 'A');
                	args.add(format(rules.MinimumChipArea, 1));
                }
                if (rules.MinimumChipRadialExtent > 0)
                {
                	sb.setCharAt(3, 'R');
                	args.add(format(rules.MinimumChipRadialExtent, 1));
                }
                
                String replString = sb.toString();
                List<Object> argsChip = new ArrayList<Object>(args);
                
                if (!result.PassesMaxNumChipParticles) {
                	// The count leads, as for defects and dirt.
                	argsChip.add(0, rules.MaximumNumChipParticles);
                	failText.add(Localize("PC-N" + replString, argsChip.toArray()));
                }
                
                if (!result.PassesMaxChipDiamSum) {
                	argsChip = new ArrayList<Object>(args);
                	argsChip.add(format(rules.MaximumChipDiameterSum, 1));
                	failText.add(Localize("PC-DS" + replString, argsChip.toArray()));
                }
                
                if (!result.PassesMaxChipAreaSum)
                {
                        double replVal;
                        String replUnits;
                        if (rules.MaxChipAreaSumUnitType == UnitType.Absolute)
                        {
                                replVal = rules.MaximumChipAreaSum;
                                replUnits = "A";
                        }
                        else
                        {
                                replVal = (rules.MaximumChipAreaSum * 100) / rules.GetZoneArea();
                                replUnits = "P";
                        }
                        argsChip = new ArrayList<Object>(args);
                    	argsChip.add(format(replVal, 1));
                    	failText.add(Localize("PC-AS" + replString + replUnits, argsChip.toArray()));
                }
                
                if (!result.PassesMaxChipRadExtSum) {
                	argsChip = new ArrayList<Object>(args);
                	argsChip.add(format(rules.MaximumChipRadialExtentSum, 1));
                	failText.add(Localize("PC-RS" + replString, argsChip.toArray()));
                }
                
                return failText;
        }
}
