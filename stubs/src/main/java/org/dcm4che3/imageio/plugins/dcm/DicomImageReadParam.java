/*
 * Stand-in for dcm4che's org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam, which no registry
 * here serves: the stand-in reader takes no parameters.
 */
package org.dcm4che3.imageio.plugins.dcm;

import javax.imageio.ImageReadParam;

public class DicomImageReadParam extends ImageReadParam {
}
