/*
 * Scans container images stored as an OCI layout directory in the job workspace with trivy. The
 * base scan step wraps the shell script built by getScanCommand into a command step and follows it
 * with a publish step. This class supplies the layout path, an optional comma separated platform
 * list and the editor description. The script resolves each requested platform to a manifest
 * digest from the layout's index.json and scans each digest into its own JSON file under the
 * shared output directory. It restores the index file whenever it reaches the end of the platform
 * loop or stops on an unknown platform.
 */
package io.bradador.server.ee.trivy;

import io.bradador.commons.utils.StringUtils;
import io.bradador.server.annotation.Editable;
import io.bradador.server.annotation.Interpolative;
import io.bradador.server.annotation.NoSpace;
import io.bradador.server.annotation.SubPath;

import javax.validation.constraints.NotEmpty;

@Editable(order=170, name="Trivy Container Image Scanner", group="Security & Compliance", descriptionProvider="getStepDescription")
public class ImageScannerStep extends TrivyScanStep {

	private static final long serialVersionUID = 1L;

	private String scanPath;
	
	private String platforms;
	
	/**
	 * Overrides the base hook that returns null, so newPublishStep hands this path to the report
	 * parser as well as to the script.
	 */
	@Editable(order=200, name="OCI Layout Directory", description="Specify OCI layout directory of the image to scan. This directory can be generated via build image step or pull image step. " 
			+ "It should be relative to <a href='https://docs.bradador.io/concepts#job-workspace' target='_blank'>job workspace</a>")
	@Interpolative(variableSuggester="suggestVariables")
	@SubPath
	@NoSpace
	@NotEmpty
	@Override
	public String getScanPath() {
		return scanPath;
	}

	public void setScanPath(String scanPath) {
		this.scanPath = scanPath;
	}

	/**
	 * Kept as raw text; the script splits it on commas only, so each entry must equal an
	 * os/architecture key such as linux/amd64 exactly, and a null value is written as an empty
	 * list that means every platform.
	 */
	@Editable(order=7000, group="More Settings", placeholder="All platforms in OCI layout", description="Optionally specify <span class='text-info'>comma separated</span> platforms to scan, "
			+ "for instance <tt>linux/amd64,linux/arm64</tt>. Leave empty to scan all platforms in OCI layout")
	@Interpolative(variableSuggester="suggestVariables")
	@NoSpace
	public String getPlatforms() {
		return platforms;
	}

	public void setPlatforms(String platforms) {
		this.platforms = platforms;
	}

	@SuppressWarnings("unused")
	private static String getStepDescription() {
		String description = "Run trivy container image scanner to find issues in specified image. For vulnerabilities, it checks various " 
				+ "<a href='https://aquasecurity.github.io/trivy/v0.50/docs/coverage/language/#supported-languages' target='_blank'>distribution files</a>"
				+ "It can only be executed by docker aware executor.";
		// Only the inactive case appends the subscription note, so the editor text depends on the
		// subscription state when the description is built.
		if (!isSubscriptionActive()) 
			description += "<br><br><b class='text-danger'>NOTE: </b> This step requires an enterprise subscription. <a href='https://bradador.io/pricing' target='_blank'>Try free</a> for 30 days";
		return description;
	}

	/**
	 * Builds a bash script that relies on associative arrays, process substitution and the -v
	 * test. The output directory is emptied first, so reports from earlier runs are not published.
	 * index.json is backed up because, when it lists a nested image index, sed turns a digest such
	 * as sha256:abc into the blob path sha256/abc and that blob is copied over it. Manifests whose
	 * os is unknown stay out of the platform map, and an empty platform list becomes all map keys
	 * joined by commas. An unknown platform restores the index and exits 1, while each known one
	 * writes <digest>.json.
	 */
	@Override
	protected String getScanCommand() {
		// Outer slashes are stripped so the path joins cleanly, e.g. "/out/" becomes "out" and
		// gives /bradador-build/workspace/out/index.json.
		var normalizedScanPath = StringUtils.strip(getScanPath(), "/");
		// Collect known platforms from the index and scan the image of each requested platform separately
		return "" 
				+ "outputs_dir=\"/bradador-build/workspace/.trivy-outputs\"\n"
				+ "mkdir -p $outputs_dir\n"
				+ "rm -f $outputs_dir/*\n"
				+ "index_file=\"/bradador-build/workspace/" + normalizedScanPath
				+ "/index.json\"\n"
				+ "platforms=\"" + (getPlatforms() != null? getPlatforms(): "") + "\"\n"
				+ "if [ -f \"$index_file\" ]; then\n"
				+ "\tcd $(dirname \"$index_file\")\n"
				+ "\tcp $index_file $index_file.bak\n"
				// If the index refers to a nested image index, replace the index with the nested one
				+ "\tcat $index_file | jq -r '.manifests[] | select(.mediaType|contains(\"image.index\")) | .digest' | sed -r 's/:/\\//' | while IFS= read -r file; do test -f blobs/$file && cp blobs/$file $index_file; done\n"
				+ "   declare -A platform_hashes\n"
				+ "   while IFS= read -r row; do\n"
				+ "   \tos_arch=$(jq -r -n --argjson row \"$row\" '$row | \"\\(.platform.os)/\\(.platform.architecture)\"')\n"
				+ "       digest=$(jq -r -n --argjson row \"$row\" '$row.digest')\n"
				+ "       platform_hashes[$os_arch]=$digest\n"
				+ "   done < <(cat index.json | jq -c '.manifests[] | select(.platform.os != \"unknown\")')\n"
				+ "   if [ -z \"$platforms\" ]; then\n"
				+ "   \tplatforms=$(IFS=,; echo \"${!platform_hashes[*]}\")\n"
				+ "   fi\n"
				+ "\tIFS=',' read -r -a platforms_arr <<< \"$platforms\"\n"
				+ "   for key in \"${platforms_arr[@]}\"; do\n"
				+ "   \tif [[ -v platform_hashes[\"$key\"] ]]; then\n"
				+ "\t\t\techo Scanning platform $key...\n"
				+ "\t\t\thash=\"${platform_hashes[\"$key\"]}\"\n"
				+ "\t\t\ttrivy image " + getScanOptions() + " --input .@$hash -o $outputs_dir/$hash.json\n"
				+ "       else\n"
				+ "       \techo \"\u001b[1;31mPlatform $key not found in OCI layout\u001b[0m\"\n"
				+ "\t\t\tmv -f $index_file.bak $index_file\n"
				+ "           exit 1\n"
				+ "       fi  \n"
				+ "   done\n"
				+ "\tmv -f $index_file.bak $index_file\n"
				+ "else\n"
				+ "   echo \"\u001b[1;31mOCI layout index not found: $index_file\u001b[0m\"\n"
				+ "   exit 1\n"
				+ "fi\n";
	}
	
}
