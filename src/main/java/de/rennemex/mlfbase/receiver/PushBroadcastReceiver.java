/*
 * Handles two broadcast actions. One shows a dialog for the first stored push message whose dialog
 * is not yet marked opened, then refreshes the dashboard markers; the other only refreshes the
 * markers. Messages are read through the push DAO. The dialog's OK button clears all notifications
 * and marks that message opened. The refresh walks the pages of the dashboard pager and shows the
 * view just before each grid label whose text equals the feature name of a message whose module is
 * not yet marked opened.
 */
package de.rennemex.mlfbase.receiver;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.PushModel;
import de.rennemex.mlfbase.PushModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.dashboard.fragments.DashboardFragment;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class PushBroadcastReceiver extends BroadcastReceiver {


    public final static String ACTION_SHOWPUSHDIALOG = "de.rennemex.intent.action.MESSAGE_SHOWPUSHDIALOG";
    public static final String ACTION_UPDATEDASHBOARD = "de.rennemex.intent.action.MESSAGE_UPDATEDASHBOARD";
    private FragmentManager sfm;
    /**
     * Static, so a later receiver instance can dismiss the dialog an earlier one showed, keeping
     * at most one push dialog on screen.
     */
    public static AlertDialog alertDialog;

    final PushModelDao dao = App.getInstance().getDaoSession().getPushModelDao();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_SHOWPUSHDIALOG)) {
            showPushMessageDialog(context);
            // Markers are refreshed through the pager of the dashboard fragment's shared instance,
            // after the dialog is built.
            updateDisplayPushImages(DashboardFragment.getInstance().mViewPager);
        }

        else if (intent.getAction().equals(ACTION_UPDATEDASHBOARD)) {
            updateDisplayPushImages(DashboardFragment.getInstance().mViewPager);
        }
    }

    void showPushMessageDialog(final Context context){
        Logger.Log("PushBroadcastReceiver: showPushMessageDialog from receiver called");
        // If rows exist but every one already has its dialog opened, get(0) below throws and the
        // catch ends the call without showing a dialog.
        if(dao.queryBuilder().list().size() > 0) {
            try { //Listenelement nehmen, das noch nicht Dialog_Geöffnet ist
                PushModel pdm = dao.queryBuilder().where(PushModelDao.Properties.DialogOpened.eq(false)).list().get(0);
                if (pdm != null) {

                    if(PushBroadcastReceiver.alertDialog != null) {
                        // A newer message replaces the dialog still on screen rather than stacking
                        // on top of it.
                        PushBroadcastReceiver.alertDialog.dismiss();
                    }
                    //Dialog erzeugen
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(pdm.getMessage());

                    GA.trackEvent(MLFGaIntStrings.RemoteNotification_Event_Category,
                            MLFGaIntStrings.RemoteNotification_Event_Action_DialogShown,pdm.getMessage());

                    final PushModel finalPdm = pdm;
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        // OK cancels every notification of the app, not only this message's, then
                        // persists the opened flag so the next show action picks the following
                        // unopened message.
                        public void onClick(DialogInterface dialog, int id) {
                            NotificationManager nMgr = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                            nMgr.cancelAll();
                            //pdm als geöffneterDialog markieren
                            finalPdm.setDialogOpened(true);
                            dao.update(finalPdm);
                        }
                    });
                    PushBroadcastReceiver.alertDialog = builder.create();
                    PushBroadcastReceiver.alertDialog.show();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * die Images auf dem DashboardFragmentGrid für Pushe anpassen
     * @param mViewPager der ViewPager des Dashboards
     */
    void updateDisplayPushImages(ViewPager mViewPager) {
        Logger.Log("ACTION_UPDATEDASHBOARD called");
        try {
            // Every page the pager holds is updated, not only a focused one (none has focus in
            // touch mode).
            for (int p = 0; p < mViewPager.getChildCount(); p++) {
            GridView grid = (GridView) mViewPager.getChildAt(p).findViewById(R.id.fragment_dashboard_page_page);
            int size = grid.getChildCount();
            // Queried once per page, so each page is matched against the same set of messages
            // whose module is not marked opened.
            List<PushModel> dbList = dao.queryBuilder().where(PushModelDao.Properties.ModuleWithMarkOpened.eq(false)).list();

            for (PushModel pdm : dbList) {
                Logger.Log("ACTION_UPDATEDASHBOARD: Trying to find imageview with tag " + pdm.getFeatureName());
                for (int i = 0; i < size; i++) {
                    ViewGroup gridChild = (ViewGroup) grid.getChildAt(i);
                    int gcsize = gridChild.getChildCount();
                    for (int k = 0; k < gcsize; k++) {
                        if (gridChild.getChildAt(k) instanceof TextView){
                            TextView t = (TextView)gridChild.getChildAt(k);
                            // Cells are matched by label text, e.g. a message with feature name
                            // "News" matches a cell whose TextView reads "News".
                            if(t.getText().toString().equals(pdm.getFeatureName())){
                                // Markers are only ever made visible here; hiding them again is
                                // left to other code.
                                gridChild.getChildAt(k - 1).setVisibility(View.VISIBLE); //View davor ist das ImageView
                            }
                        }
                    }
                }

            }
            }
        }
        catch(Exception e){
            // Any failure, such as a page without the expected grid, stops the whole refresh for
            // the remaining pages and is only printed.
            e.printStackTrace();
        }
    }
}
