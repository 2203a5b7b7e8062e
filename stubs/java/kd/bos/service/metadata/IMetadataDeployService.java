/*
 * Stand-in for the host platform: the hook that the metadata deploy hands its files to.
 */
package kd.bos.service.metadata;

import java.util.List;

public interface IMetadataDeployService {

    MetadataDeployResult deploy(List<MetadataDeployFile> fileList);
}
