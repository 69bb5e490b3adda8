// Stand-in for the maker's image loader disk cache naming (com.leo.imageloader.cache.CacheFileNameGenerator): MD5 of the URI.
package com.leo.imageloader.cache;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class CacheFileNameGenerator extends Md5FileNameGenerator {
}
