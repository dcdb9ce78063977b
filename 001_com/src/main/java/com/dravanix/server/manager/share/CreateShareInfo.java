/*
 * Builds the summary of a share that notifications and views show: the share itself, its
 * creation date as text, the number and total size of its files and the files directly below it,
 * first created first.
 */
package com.dravanix.server.manager.share;

import com.dravanix.info.IShareInfo;
import com.dravanix.model.IFileNode;
import com.dravanix.model.INode;
import com.dravanix.model.IShare;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.util.Assert;
import com.dravanix.util.DateTimeUtil;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class CreateShareInfo {

    private final IFileNodeRepository fileNodeRepository;

    /**
     * The files are read once, so count, size and children describe the same state of the share.
     */
    @Transactional(readOnly = true)
    public IShareInfo createShareInfo(IShare share) {
        Assert.notNull(share, "Share must not be null!");
        Set<IFileNode> files = fileNodeRepository.findAllByShareId(share.getId());
        long totalSize = files.stream().mapToLong(IFileNode::getContentLength).sum();
        List<IFileNode> children = files.stream()
                .filter(file -> share.getUuid().equals(file.getParentUuid()))
                .sorted(Comparator.comparing(IFileNode::getCreatedDate, Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(IFileNode::getName, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
        return new ShareInfo(share, DateTimeUtil.getDateTime(share.getCreatedDate()), totalSize, files.size(), children);
    }

    private record ShareInfo(IShare share, String createdDateStringRepresentation, long totalSize, long fileCount,
                             List<? extends INode> children) implements IShareInfo {

        @Override
        public IShare getShare() {
            return share;
        }

        @Override
        public String getCreatedDateStringRepresentation() {
            return createdDateStringRepresentation;
        }

        @Override
        public long getTotalSize() {
            return totalSize;
        }

        @Override
        public long getFileCount() {
            return fileCount;
        }

        @Override
        public List<? extends INode> getChildren() {
            return children;
        }
    }
}
