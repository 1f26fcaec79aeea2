/*
 * Extends FragmentInspection to wire it to its layout. onCreate installs this instance's own
 * OnViewChangedNotifier while the parent's onCreate runs, restoring _Hash from saved state and
 * registering this object as a listener. onCreateView keeps the root view in contentView_, and
 * onViewCreated then fires the notifier, which calls onViewChanged to look up each widget by id
 * and attach click listeners that forward to the parent's methods of the same name. onDestroyView
 * drops the root and every widget reference, showTestResult is rerouted through UiThreadExecutor,
 * and FragmentBuilder_ creates instances carrying an argument bundle.
 */
package com.daldevex.fit.fcmobile.ui.inspection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.applications.binding.android.widgets.ObservableToggleButton;
import com.daldevex.fit.fcmobile.ui.widget.FocusBar;
import com.daldevex.fit.fcmobile.ui.widget.HighWaterMark;
import com.daldevex.fit.fcmobile.ui.widget.ImageDisplay;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentInspection_
   extends FragmentInspection
   implements HasViews, OnViewChangedListener
{
   
   /**
    * Root of the fragment's view tree; null before onCreateView and after onDestroyView, and while
    * it is null internalFindViewById returns null for any id.
    */
   private View contentView_;
   /**
    * One notifier per fragment instance; it holds the listener registered in init_ and is fired
    * only from onViewCreated.
    */
   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // registerOnViewChangedListener is static and registers with whichever notifier is currently
      // installed, so this instance's notifier is swapped in first and the previous one is put
      // back afterwards, leaving any outer component's notifier untouched.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      // Runs before super.onCreate, so _Hash is already restored from the bundle when the parent's
      // onCreate executes.
      init_(savedInstanceState);
      super.onCreate(savedInstanceState);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   @SuppressWarnings({
      "unchecked",
      "TypeParameterUnusedInFormals"
   })
   public <T extends View> T internalFindViewById(int id) {
      // The cast is unchecked, so a view of the wrong type only fails at the caller's explicit
      // cast with ClassCastException; a missing id or a missing root yields null.
      return ((T) contentView_ == null?null:contentView_.findViewById(id));
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The parent may build the view itself; fragment_inspection is inflated only when it returns
      // null, with attachToRoot false because the fragment manager attaches the view to the
      // container.
      contentView_ = super.onCreateView(inflater, container, savedInstanceState);
      if (contentView_ == null) {
         contentView_ = inflater.inflate(R.layout.fragment_inspection, container, false);
      }
      return contentView_;
   }

   @Override
   public void onDestroyView() {
      // Clearing the fields after super lets the destroyed view tree be released; onViewChanged
      // assigns them again on the next onViewCreated.
      super.onDestroyView();
      contentView_ = null;
      calibrationButton = null;
      profileButton = null;
      image = null;
      focusBar = null;
      focusBarMetrics = null;
      focusBarHW = null;
      imageBorder = null;
      messageBar = null;
      message = null;
      requestQuote = null;
      requestQuoteButton = null;
      liveButton = null;
      saveButton = null;
      freezeButton = null;
      magnifyButton = null;
      autocenterButton = null;
      autoFocusButton = null;
      imageControls = null;
      captureControls = null;
      testButton = null;
      saveReportButton = null;
      overlayButton = null;
      inspectionMagnifyButton = null;
      inspectedImageControls = null;
      testControls = null;
      resultsSummary = null;
      enterCommentsBox = null;
      enterCommentsBackground = null;
      enterCommentsField = null;
      resultsPlaceholder = null;
      zoneResults = null;
      resultsSummaryCombined = null;
      inspectionPassFailIcon = null;
      inspectionResult = null;
   }

   private void init_(Bundle savedInstanceState) {
      // Lands on onViewChangedNotifier_ because onCreate installed it just before this call.
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      restoreSavedInstanceState_(savedInstanceState);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // The widget fields are bound only after the parent's onViewCreated has returned, since
      // notifyViewChanged is what calls onViewChanged(this).
      onViewChangedNotifier_.notifyViewChanged(this);
   }

   /**
    * Arguments put into the builder become the fragment's arguments in build().
    */
   public static FragmentInspection_.FragmentBuilder_ builder() {
      return new FragmentInspection_.FragmentBuilder_();
   }

   @Override
   public void onViewChanged(HasViews hasViews) {
      // Each lookup yields null when the layout has no view with that id, and a view of another
      // type throws ClassCastException at its cast.
      calibrationButton = ((ObservableButton) hasViews.internalFindViewById(R.id.calibrationButton));
      profileButton = ((ObservableButton) hasViews.internalFindViewById(R.id.profileButton));
      image = ((ImageDisplay) hasViews.internalFindViewById(R.id.image));
      focusBar = ((FocusBar) hasViews.internalFindViewById(R.id.focusBar));
      focusBarMetrics = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.focusBarMetrics));
      focusBarHW = ((HighWaterMark) hasViews.internalFindViewById(R.id.focusBarHW));
      imageBorder = ((RelativeLayout) hasViews.internalFindViewById(R.id.imageBorder));
      messageBar = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.messageBar));
      message = ((ObservableTextView) hasViews.internalFindViewById(R.id.message));
      requestQuote = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.requestQuote));
      requestQuoteButton = ((Button) hasViews.internalFindViewById(R.id.requestQuoteButton));
      liveButton = ((ObservableButton) hasViews.internalFindViewById(R.id.liveButton));
      saveButton = ((ObservableButton) hasViews.internalFindViewById(R.id.saveButton));
      freezeButton = ((ObservableButton) hasViews.internalFindViewById(R.id.freezeButton));
      magnifyButton = ((ObservableToggleButton) hasViews.internalFindViewById(R.id.magnifyButton));
      autocenterButton = ((ObservableToggleButton) hasViews.internalFindViewById(R.id.autocenterButton));
      autoFocusButton = ((ObservableButton) hasViews.internalFindViewById(R.id.autoFocusButton));
      imageControls = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.imageControls));
      captureControls = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.captureControls));
      testButton = ((ObservableButton) hasViews.internalFindViewById(R.id.testButton));
      saveReportButton = ((ObservableButton) hasViews.internalFindViewById(R.id.saveReportButton));
      overlayButton = ((ObservableToggleButton) hasViews.internalFindViewById(R.id.overlayButton));
      inspectionMagnifyButton = ((ObservableToggleButton) hasViews.internalFindViewById(R.id.inspectionMagnifyButton));
      inspectedImageControls = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.inspectedImageControls));
      testControls = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.testControls));
      resultsSummary = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.resultsSummary));
      enterCommentsBox = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.enterCommentsBox));
      enterCommentsBackground = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.enterCommentsBackground));
      enterCommentsField = ((ObservableEditText) hasViews.internalFindViewById(R.id.enterCommentsField));
      resultsPlaceholder = ((ObservableLinearLayout) hasViews.internalFindViewById(R.id.resultsPlaceholder));
      zoneResults = ((ListView) hasViews.internalFindViewById(R.id.zoneResults));
      resultsSummaryCombined = ((LinearLayout) hasViews.internalFindViewById(R.id.resultsSummaryCombined));
      inspectionPassFailIcon = ((ImageView) hasViews.internalFindViewById(R.id.inspectionPassFailIcon));
      inspectionResult = ((TextView) hasViews.internalFindViewById(R.id.inspectionResult));
      // The null checks leave a missing view without a listener instead of failing; each listener
      // calls the parent method of the same name, e.g. a tap on requestQuoteButton calls
      // requestQuoteButton().
      if (requestQuoteButton!= null) {
         requestQuoteButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               // FragmentInspection_.this names the fragment rather than the anonymous listener,
               // which has no such method.
               FragmentInspection_.this.requestQuoteButton();
            }

         }
         );
      }
      if (calibrationButton!= null) {
         calibrationButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.calibrationButton();
            }

         }
         );
      }
      if (profileButton!= null) {
         profileButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.profileButton();
            }

         }
         );
      }
      if (freezeButton!= null) {
         freezeButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.freezeButton();
            }

         }
         );
      }
      if (autocenterButton!= null) {
         autocenterButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.autocenterButton();
            }

         }
         );
      }
      if (autoFocusButton!= null) {
         autoFocusButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.autoFocusButton();
            }

         }
         );
      }
      if (magnifyButton!= null) {
         magnifyButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.magnifyButton();
            }

         }
         );
      }
      if (inspectionMagnifyButton!= null) {
         inspectionMagnifyButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.inspectionMagnifyButton();
            }

         }
         );
      }
      if (testButton!= null) {
         testButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.testButton();
            }

         }
         );
      }
      if (saveReportButton!= null) {
         saveReportButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.saveReportButton();
            }

         }
         );
      }
      if (overlayButton!= null) {
         overlayButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.overlayButton();
            }

         }
         );
      }
      // A plain LinearLayout is made clickable here too, so taps anywhere on the combined summary
      // call resultsSummaryCombined().
      if (resultsSummaryCombined!= null) {
         resultsSummaryCombined.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
               FragmentInspection_.this.resultsSummaryCombined();
            }

         }
         );
      }
   }

   @Override
   public void onSaveInstanceState(Bundle bundle_) {
      super.onSaveInstanceState(bundle_);
      // _Hash is stored under the key "_Hash", which restoreSavedInstanceState_ reads back during
      // the next onCreate.
      bundle_.putString("_Hash", _Hash);
   }

   private void restoreSavedInstanceState_(Bundle savedInstanceState) {
      // On first creation the bundle is null and _Hash keeps its existing value.
      if (savedInstanceState!= null) {
         // getString returns null when the key is absent, which would overwrite _Hash with null.
         _Hash = savedInstanceState.getString("_Hash");
      }
   }

   @Override
   protected void showTestResult() {
      // Hands the parent's implementation to UiThreadExecutor with an empty id and zero delay, so
      // callers on any thread can use it; the work is queued for the main thread and may run after
      // this method returns.
      UiThreadExecutor.runTask("", new Runnable() {
         @Override
         public void run() {
            // FragmentInspection_.super selects the parent's body; calling showTestResult() here
            // would re-enter this override and queue itself again.
            FragmentInspection_ .super.showTestResult();
         }
      }, 0L);
   }

   /**
    * The args bundle it fills is inherited from FragmentBuilder; build() is the only member added
    * here.
    */
   public static class FragmentBuilder_
      extends FragmentBuilder<FragmentInspection_.FragmentBuilder_, FragmentInspection>
   {


       @Override
       public FragmentInspection build() {
           // Declared to return FragmentInspection, but the instance is this subclass so the view
           // wiring above takes effect.
           FragmentInspection_ fragment_ = new FragmentInspection_();
           // Arguments are set before the fragment is attached, when setArguments is allowed.
           fragment_.setArguments(args);
           return fragment_;
       }

   }
}
