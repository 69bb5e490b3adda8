package com.leo.privacyshare.filecache;

import java.io.Serializable;

/**
 * A child of a ShareFileNode; stored serialized with it.
 */
public class ShareItem implements Serializable {
}
