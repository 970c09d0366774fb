package com.fentenex.csa.activities;

import android.view.View;

import com.fentenex.core.model.GroupRequest;
import com.fentenex.csa.R;

/**
 * The invitations of the user to other users' groups: the list screen of GroupJoinRequestsActivity
 * over DataManager.requestGroupInviteRequests, each row showing the inviting user and the group.
 * Accept and Decline answer for the user through requestGroupInviteAction (SystemEvent 142/143).
 */
public class GroupInviteRequestsActivity extends GroupJoinRequestsActivity {

    @Override
    protected String getScreenName() {
        return "/m/Conversations/GroupInvitations";
    }

    @Override
    protected void requestPage(int page) {
        mDataManager.requestGroupInviteRequests(page, mGeneralManager.getLocationManager().getLocation());
    }

    /**
     * The user to add is the user, who answers the invitation.
     */
    @Override
    protected void sendAction(GroupRequest request, int action) {
        mDataManager.requestGroupInviteAction(request.getGroup().getGroupId(), action, mPreferenceManager.getString("uid", ""));
        googleAnalyticsSendEvent("GroupChat", "Invitation", action == 1 ? "Accept" : "Decline");
    }

    @Override
    protected short getActionSuccessEvent() {
        return 142;
    }

    @Override
    protected short getActionFailEvent() {
        return 143;
    }

    @Override
    protected String getRequestText(GroupRequest request) {
        return String.format(getString(R.string.sent_you_invitation_to_join),
                request.getGroup() != null ? request.getGroup().getGroupName() : "");
    }

    @Override
    protected void updateTitle() {
        mToolbarText.setText(String.format(getString(R.string.x_group_invitations), mRequestNum));
    }

    /**
     * An invitation has nothing more to show, so a tap reveals its Accept and Decline buttons.
     */
    @Override
    protected boolean openRequest(GroupRequest request, View v) {
        return false;
    }
}
