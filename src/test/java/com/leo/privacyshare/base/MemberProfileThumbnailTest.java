package com.leo.privacyshare.base;

import static com.leo.privacyshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberProfileThumbnailTest {
    static {
        StubServer.get();
    }

    @Before
    public void setUp() {
        StubServer.get().reset();
        AccountManager.getInstance().clearSession();
    }

    @Test
    public void aBaseWithoutPicturesShowsTheThumbnailPlaceholder() {
        StubServer.get().base("2").files.clear();
        MembersAccountActivity profile = Robolectric.buildActivity(MembersAccountActivity.class,
                new Intent().putExtra("bean", StubServer.get().account("bob@example.com").profile)).setup().get();
        RecyclerView bases = (RecyclerView) profile.findViewById(R.id.recycler_view);
        waitFor(() -> bases.findViewHolderForAdapterPosition(0) != null);
        ImageView thumb = bases.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.base_thumb);
        assertEquals(R.drawable.default_square_pic, shadowOf(thumb.getDrawable()).getCreatedFromResId());
    }
}
