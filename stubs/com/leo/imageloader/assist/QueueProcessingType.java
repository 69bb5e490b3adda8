// Stand-in for the maker's image loader task order (com.leo.imageloader.assist.QueueProcessingType).
package com.leo.imageloader.assist;

public enum QueueProcessingType {
    LIFO
}
