/*
 * Draws the traffic card from a list of stats samples: a title, then either a speed chart or a
 * short empty-state text, then a handshake strip. Both the chart and the strip receive the same
 * history list.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import swiss.cybetower.connect.desktop.StatsSample
import swiss.cybetower.connect.desktop.Strings

/** The last ten minutes of speed and of handshakes; a chart needs two samples. */
@Composable
internal fun TrafficCard(history: List<StatsSample>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(Strings.t("chart_title"), style = MaterialTheme.typography.titleSmall)
        // A chart needs at least two points, so with zero or one sample only the empty-state text
        // is shown. The handshake strip below is still drawn.
        if (history.size < 2) {
            Text(Strings.t("chart_empty"), style = MaterialTheme.typography.bodySmall)
        } else {
            SpeedChart(history, Modifier.fillMaxWidth().height(120.dp))
        }
        Text(Strings.t("handshakes_title"), style = MaterialTheme.typography.labelMedium)
        HandshakeStrip(history, Modifier.fillMaxWidth().height(10.dp))
    }
}
