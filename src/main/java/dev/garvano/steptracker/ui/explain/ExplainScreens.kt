/*
 * Builds the Compose screens that explain the app's numbers as question-and-answer pairs, plus a
 * how-to guide. ExplainScreen chooses a list of Item pairs by ExplainTopic through one of four
 * builder functions, then lays them out in a scrolling column that ends in a button calling
 * onOpenDetail. Two shared Item values are reused across topics, so the same wording appears on
 * each screen that includes them. Only the continuation list depends on runtime data: the forecast
 * and goal outcome add a record count, a spread, a horizon and conditional entries. HowToScreen
 * renders fixed topics as cards and also offers a row that calls onOpenDetail.
 */
package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.core.weight.WeightForecast
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.components.AppCard
import java.util.Locale

/** 質問と答えの 1 組。 */
private data class Item(val question: String, val answer: String)

/**
 * Shared definition of the converged weight. It is the first item of the step-change, continuation
 * and plan lists and the second item of the calibration list, so changing it changes all four
 * screens.
 */
private val equilibriumDefinition = Item(
    question = "「収束体重」とは何ですか",
    answer = "歩数と食事の量がいまのままなら、体重は少しずつ変わり、やがてほとんど動かなくなります。その行き着く先の体重のことです。いまより下のこともあれば、上のこともあります。すぐには届きません。",
)

/**
 * Shared item contrasting the record-based forecast with the input-based estimate. It appears in
 * the plan and calibration lists only.
 */
private val forecastVsEstimate = Item(
    question = "記録タブの「予測」と、この「試算」は別のものですか",
    answer = "別のものです。\n" +
        "\n" +
        "予測は、あなたの体重の記録だけから計算しています。食事の量は使っていません。\n" +
        "\n" +
        "試算は、あなたが入れた食事の量・歩数・基礎代謝から計算しています。\n" +
        "\n" +
        "2 つの数字が違っていても、どちらかが誤りというわけではありません。違いが大きいときは、入れた条件が実際とずれている可能性があります。「記録との照合」で線が重なるかを確かめてください。\n" +
        "\n" +
        "記録タブの「歩数を変えると」は、さらに別のものです。あちらは歩数を変えたときに収束体重が動く量で、行き先そのものではありません。",
)

/** 数字の説明を開くボタン。 */
@Composable
fun ExplainButton(theme: MainichiTheme, onClick: () -> Unit) {
    /**
     * The caller supplies onClick, typically to open an ExplainScreen; the button itself holds no
     * state.
     */
    TextButton(onClick = onClick) {
        // The icon has a null contentDescription, so the text beside it is what labels the button.
        Icon(Icons.Rounded.Info, contentDescription = null, tint = theme.accentStart)
        Text(text = " この数字について", color = theme.accentStart, fontSize = 13.sp)
    }
}

/** 話題ごとの質問と答えを縦に並べ、最後に詳細を開くボタンを置く。 */
@Composable
fun ExplainScreen(
    topic: ExplainTopic,
    theme: MainichiTheme,
    forecast: WeightForecast.Result?,
    goalOutcome: WeightForecast.GoalOutcome?,
    onOpenDetail: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The when is used as a value with no else branch, so it must cover every ExplainTopic; a new
    // topic will not compile until it gets its own builder branch here.
    val items = when (topic) {
        ExplainTopic.STEP_CHANGE -> stepChangeItems()
        // Only this topic reads forecast and goalOutcome; the other three builders return fixed
        // lists and ignore both parameters.
        ExplainTopic.CONTINUATION -> continuationItems(forecast, goalOutcome)
        ExplainTopic.PLAN -> planItems()
        ExplainTopic.CALIBRATION -> calibrationItems()
    }
    // verticalScroll is applied before padding, so the 20dp padding scrolls with the content
    // instead of staying fixed at the edges. The 20dp spacing separates each pair and also the
    // final button.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Each pair sits in its own column with tighter 6dp spacing, so a question stays visually
        // bound to its answer.
        for (item in items) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    item.question,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = theme.textPrimary,
                )
                Text(
                    item.answer,
                    fontSize = 14.sp,
                    color = theme.textSecondary,
                )
            }
        }
        // The background modifier with CircleShape draws the accent fill behind the button, and
        // the label is white to contrast with that fill.
        TextButton(
            onClick = onOpenDetail,
            modifier = Modifier.background(theme.accent, CircleShape),
        ) {
            // TextButton の中身として使うラベル。
            Text(
                text = "くわしいしくみ",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Fixed list of seven items, starting with the shared definition. It explains the step-change
 * figure as a shift from the current weight rather than a destination.
 */
private fun stepChangeItems(): List<Item> = listOf(equilibriumDefinition, Item(
        question = "収束体重が動く分は、いまの体重と比べた差ですか",
        answer = "はい。いまの歩数のままなら体重はいまのあたりで落ち着く、とみなして計算しています。そこを起点に、歩数を変えると収束体重がどれだけ動くかを出しています。いますぐその分だけ変わるという意味ではありません。\n" +
            "\n" +
            "いま体重が減っている途中の方は、実際にはこの数字よりさらに下に行き着きます。増えている途中の方は、これより上になります。",
    ), Item(
        question = "「いまの歩数」はどの歩数ですか",
        answer = "Health Connect にある、昨日までの 90 日の 1 日あたりの平均です。Health Connect に記録が無い日は、このアプリが高速モードで数えて保存した歩数を使います。歩数が分かる日だけで平均します(記録が 90 日に満たないときや、30 日より前を読む許可が無いときは、分かる日数だけの平均です)。その日の歩数でも、目標歩数でもありません。今日の歩数は 1 日の途中の値なので、平均にも入れていません。昨日までに歩数の記録がまったくないときだけ、目標歩数で代用しています。",
    ), Item(
        question = "何をもとに計算していますか",
        answer = "あなたの体重と歩数、そして歩幅を使っています。体重が 1 kg 変わると 1 日の消費がどれだけ変わるかは、研究で分かっている値を使っています。体脂肪の重さへの換算は、体脂肪そのものの重さとして 1 kg ≒ 7,200 kcal を使っています。すべて端末の中だけで計算し、外部には送りません。",
    ), Item(
        question = "この通りになりますか",
        answer = "これは「食事の量が変わらなかった場合」の計算です。実際には、歩く量を増やすと食事の量も自然に増えることが多く、研究では実際に減る体重が計算上の 3〜5 割ほどにとどまることが知られています。\n" +
            "\n" +
            "それでもこのアプリが「食事が増える分」を差し引かずに表示しているのは、そのほうが役に立つからです。実際の体重がこの予測より上に離れていったら、食事の量が増えたサインとして気づけます。差し引いてしまうと、そのサインが出なくなります。",
    ), Item(
        question = "どのくらい時間がかかりますか",
        answer = "数か月から 1 年以上かかります。体重は急には動きません。どのくらいの速さで収束体重に近づくかは個人差が大きく、研究でもはっきりしていません。そのためこのアプリでは、3 か月先くらいまでの予測を主に表示しています。",
    ), Item(question = "当たりますか", answer = "食事の量が大きく変わると、この予測は外れます。体調や生活の変化でも簡単に変わります。目安としてご覧ください。"))

/**
 * Builds six to eight items in a fixed order. Six are always present; the flat-pace item and the
 * unreachable-goal item are appended only when their conditions hold. A null forecast still yields
 * the six base items, with the data-dependent sentences left out.
 */
private fun continuationItems(
    forecast: WeightForecast.Result?,
    goalOutcome: WeightForecast.GoalOutcome?,
): List<Item> {
    val items = mutableListOf<Item>()
    items.add(equilibriumDefinition)
    // With no forecast the prefix is empty and the answer starts with the generic sentence. For
    // example, fit.n of 42 prepends the sentence stating 42 days of records.
    val n = forecast?.let { "${it.fit.n} 日分の記録から計算しています。" } ?: ""
    items.add(
        Item(
            question = "何をもとに計算していますか",
            answer = "${n}あなたの体重の記録そのものから、変化の速さと収束体重を求めています。すべて端末の中だけで計算し、外部には送りません。"
        )
    )
    items.add(
        Item(
            question = "目標に必要な歩数はどれだけ確かですか",
            answer = "体重 1 kg の増減を 7,700 kcal として換算していますが、この値には ±22% ほどの幅があります。歩行による消費にも ±10% ほどの幅があります。必要な歩数は、この 2 つの幅だけ前後します。\n" +
                "\n" +
                "歩く以外の運動をよくする方は、その分が計算に入っていないため、実際にはもう少し楽に届きます。"
        )
    )
    // Locale.JAPAN fixes the decimal point as '.' whatever the device locale, and %.1f rounds to
    // one decimal, so a residualSD of 0.634 is shown as 0.6.
    val pp = forecast?.let {
        String.format(Locale.JAPAN, "あなたの記録では 1 日あたり %.1f kg ほどのばらつきがあり、そこから幅を計算しています。", it.fit.residualSD)
    } ?: ""
    items.add(
        Item(
            question = "どうして幅があるのですか",
            answer = "体重は水分や食事で日々上下するためです。${pp}ばらつきが小さいほど、幅も狭くなります。"
        )
    )
    // f keeps the forecast only when canShowPrediction() is true; otherwise the horizon sentence
    // below is dropped even when a forecast exists.
    val f = forecast?.let { if (it.canShowPrediction()) it else null }
    val hStr = f?.let {
        // Dividing by 30 and converting with toInt truncates, so 75 drawable days gives 2 months.
        // Anything under 30 days gives 0, and no horizon sentence is added.
        val months = (it.drawableDays / 30).toInt()
        if (months >= 1) "いまは $months か月先まで表示しています。" else ""
    } ?: ""
    items.add(
        Item(
            question = "記録が少ないとどうなりますか",
            answer = "遠い先ほど幅が広がるので、見通せる範囲を短くします。${hStr}記録が増えると、より先まで見通せるようになります。"
        )
    )
    items.add(Item(question = "記録を増やすと精度は上がりますか", answer = "3 か月ほどまでは上がります。それ以降はあまり変わりません。この予測は「いまの食事の量が続く」ことを前提にしているため、食生活が変わると、記録の長さに関係なくずれます。そのため、計算には直近 3 か月ほどの記録を使っています。", ))
    // pace is null when either the forecast or its pace is null, and the == true check treats that
    // case as not flat.
    val pace = forecast?.pace
    if (pace?.isFlat == true) {
        items.add(Item(question = "「ほぼ横ばい」と出ました", answer = "体重がほとんど変わっていない、という結果です。数字が出せなかったのではなく、変化が小さいことが分かった、という意味です。", ))
    }
    // Only the Unreachable outcome adds this item; any other outcome, or null, adds nothing.
    if (goalOutcome is WeightForecast.GoalOutcome.Unreachable) {
        items.add(Item(question = "目標体重に届かないと出ました", answer = "いまの食事の量のままでは、歩数だけでは届かないという意味です。歩数を増やすことで届く範囲も一緒に示しています。"))
    }
    return items
}

/**
 * Fixed list of six items, starting with the shared definition and then the
 * forecast-versus-estimate contrast. It explains why a plan needs only one weight record and how
 * strongly intake moves the converged weight.
 */
private fun planItems(): List<Item> = listOf(
    equilibriumDefinition,
    forecastVsEstimate,
    Item(question = "記録が少なくても出るのはなぜですか", answer = "この計画の計算では、過去の記録に合わせる作業をしていません。いまの体重を出発点にして、入れた条件が続いたらどこへ行き着くかを計算しているだけです。そのため、体重の記録が 1 件あれば出せます。\n" +
        "\n" +
        "上の「記録との照合」は、計算した線と記録を比べるので、記録が 2 件以上必要です。"
    ),
    Item(question = "摂取エネルギーを変えると、なぜこれだけ動くのですか", answer = "体重が 1 kg 減っても、1 日の消費エネルギーはわずかしか減らないためです。\n" +
        "\n" +
        "基礎代謝 1,440 kcal/日・生活活動による加算 28%・1 日 8,000 歩なら、体重 1 kg あたり 25.8 kcal/日 しか減りません。そのため、摂取エネルギーを 1 日 100 kcal 変えると、収束体重は 3.5 kg 動きます(1 日 13,000 歩なら 3.3 kg。設定の全範囲では 2.8〜4.4 kg です)。\n" +
        "\n" +
        "歩数より大きく効きます。同じ条件で、1 日 1,000 歩の増減が動かすのは 0.8 kg ほどです。\n" +
        "\n" +
        "その代わり、入れた摂取エネルギーがずれていると、収束体重もそのままずれます。上の「記録との照合」で線が重なるかを確かめてください。"
    ), Item(question = "この計画どおりになりますか", answer = "これは「摂取エネルギーを、入れたとおりに保った場合」の計算です。実際には、歩く量を増やすと食事の量も自然に増えることが多く、研究では実際に減る体重が計算上の 3〜5 割ほどにとどまることが知られています。\n" +
        "\n" +
        "それでもこのアプリが「食事が増える分」を差し引かずに表示しているのは、そのほうが役に立つからです。実際の体重が計画より上に離れていったら、摂取エネルギーが増えたサインとして気づけます。差し引いてしまうと、そのサインが出なくなります。"
    ), Item(question = "どのくらい時間がかかりますか", answer = "「収束体重との差が半分になるまで」の行が、その見込みの日数です。そこから先はゆっくりになり、ほぼ届くまでにはその 3 倍以上かかります。どのくらいの速さで近づくかは個人差が大きく、研究でもはっきりしていません。", ),
)

/**
 * Fixed list of eleven items. Unlike the plan list, it puts the forecast-versus-estimate item
 * before the shared definition. The rest explain how to use the single calibration slider and the
 * matching period.
 */
private fun calibrationItems(): List<Item> = listOf(
    forecastVsEstimate,
    equilibriumDefinition,
    Item(
        question = "「照合の誤差」はどれだけ小さければよいですか",
        answer = "1.0 kg を下回れば十分です。\n" +
            "\n" +
            "体重は日々 0.6〜0.7 kg ほど上下します。この 0.6〜0.7 kg という値は、実際の記録から測ったものです。誤差をこれより小さくしようとしても、日々のばらつきを追いかけているだけになります。",
    ),
    Item(
        question = "合わせた基礎代謝は、本当の基礎代謝ですか",
        answer = "違います。健康診断などで測る基礎代謝とは、別のものとお考えください。\n" +
            "\n" +
            "この数字は、入れた摂取エネルギーと体重の記録のつじつまが合うように決めた値です。摂取エネルギーを少なめに申告していると、基礎代謝も低めに出ます。\n" +
            "\n" +
            "それでも計画の役には立ちます。申告のくせが同じなら、そのずれは「いままで」と「これから」で打ち消し合うためです。",
    ),
    Item(
        question = "「基礎代謝と生活活動の合計」とは何ですか",
        answer = "横になって何もしていないときに使う分(基礎代謝)と、歩く以外の日常の動きの分を合わせた、1 日の量です。家事、立ち仕事、姿勢を保つこと、そわそわ動くことなどが入ります。\n" +
            "\n" +
            "歩いた分は入りません。そちらは歩数から別に数えています。歩く以外の運動も入っていません。\n" +
            "\n" +
            "体組成計などで基礎代謝が分かる方は、その 1.15〜1.30 倍が目安です。座って過ごすことが多い方は低め、立ち仕事や力仕事の方は高めになります。\n" +
            "\n" +
            "正しい値を当てる必要はありません。線が体重の記録に重なる値を探していただくための、つまみです。",
    ),
    Item(
        question = "何を動かせばよいですか",
        answer = "「基礎代謝と生活活動の合計」ひとつだけです。\n" +
            "\n" +
            "摂取エネルギーは食事記録から写した実績なので、線を合わせるために動かすものではありません。歩数はその期間の記録の平均を使います。\n" +
            "\n" +
            "合計を上げると線は下へ、下げると上へ動きます。体重の記録に重なるところで止めてください。",
    ),
    Item(
        question = "摂取エネルギーが分かりません",
        answer = "おおよそで構いません。大事なのは絶対の量ではなく、「いままで」と「これから」の比だからです。\n" +
            "\n" +
            "たとえば実際より 1 割少なく見積もっていても、これからの値も同じくらい少なく見積もるなら、計画の行き先はほとんど変わりません。\n" +
            "\n" +
            "食事記録アプリを使っていない方は、線が記録に重なるまで動かして探す形でも構いません。",
    ),
    Item(
        question = "1 日だけの値を入れてはいけませんか",
        answer = "入れないでください。1 日あたりの平均を入れてください。\n" +
            "\n" +
            "食事の量は日によって大きく変わります。外食した日の値をそのまま入れると、その日の量がずっと続く計算になります。\n" +
            "\n" +
            "食事記録アプリの週平均・月平均を写すのがいちばん確かです。期間が長いほど、平均のばらつきは小さくなります。",
    ),
    Item(
        question = "期間の途中で摂取エネルギーを変えた場合は",
        answer = "「照合に使う期間」の開始日を、変えた日にしてください。\n" +
            "\n" +
            "この計算は、期間のあいだ摂取エネルギーが一定だったものとして線を引いています。途中で変わっていると、どちらにも合いません。\n" +
            "\n" +
            "終了日を変えた日の手前にして、変える前だけを見ることもできます。",
    ),
    Item(
        question = "終了日を過去にすると何が分かりますか",
        answer = "途中で生活が変わったときは、変わる前の期間だけを取り出して合わせられます。線がよく重なる期間で設定を決めておけば、その設定のまま「これからの計画」で今日から先を試せます。\n" +
            "\n" +
            "いまの摂取エネルギーと歩数を入れれば、このままどこへ向かうかが出ます。目標に届かないときは、摂取エネルギーか歩数をどれだけ変えれば届くかを、その場で動かして探せます。",
    ),
    Item(
        question = "「歩数を変えると」(記録タブ)の数字と合わないのはなぜですか",
        answer = "あちらが出しているのは差です。「歩数を ◯ 歩 変えると、収束体重が ◯ kg 動く」という動く量で、行き先そのものではありません。\n" +
            "\n" +
            "差は、摂取エネルギーや基礎代謝の見積もりによらず決まります。そのため、こちらで設定を合わせても、あちらの数字は変わりません。",
    ),
)

/** 使いかた画面の項目（見出しと本文の行）。 */
private data class HowToTopic(val title: String, val lines: List<String>)

/**
 * Static usage guide. It renders each topic as a card of bulleted lines, then a tappable row that
 * calls onOpenDetail, followed by two footer notes. It takes no data beyond the theme and
 * callback.
 */
@Composable
fun HowToScreen(theme: MainichiTheme, onOpenDetail: () -> Unit, modifier: Modifier = Modifier) {
    // Eight fixed topics. The list is not wrapped in remember, so it is rebuilt on every
    // recomposition of this function.
    val topics = listOf(HowToTopic(title = "ホーム", lines = listOf("中央のリングが今日の歩数と目標までの達成率です。", "「今日の推移」は、時間帯ごとの歩数と 1 日の累計を切り替えられます。累計にすると、何時に目標へ届いたかが分かります。", "画面を下に引くと、最新の歩数に更新します。", ), ), HowToTopic(title = "記録タブ", lines = listOf("日 / 週 / 月 / 年を切り替えて、過去をふり返れます。", "グラフのあたりを左右にスワイプしても、前後の期間へ移動できます。", "グラフの棒や、3 か月カレンダーのマスをタップすると、その日の詳細が開きます。", "週 / 月 / 年では、目標に届いた期間を濃い色で示します。今日や今月はまだ終わっていないので、ここまでの合計で判定し、その棒に薄い帯をかけています。グラフの下に出る「目標達成」の数には入れていません。", ), ), HowToTopic(title = "体重の記録(任意)", lines = listOf("記録タブの下にあります。記録しなくても歩数計としてお使いいただけます。", "記録すると、7 日平均の推移、前の週との差、歩数による消費の目安が表示されます。", "Health Connect と連携しているため、体組成計で量った値も取り込まれます。同じ日に手で入力した記録があるときは、手入力を優先します。", "記録をタップすると編集・削除できます。", ), ), HowToTopic(title = "体重の予測について", lines = listOf("体重を 2 週間ほど記録すると、いまのペースと、この先の予測を表示します。さらに記録が増えると、より先まで見通せるようになります。", "最近の体重が、これまでの傾向から離れているときは、この先の予測を数字では出しません。グラフには参考として薄く描き、その理由をカードの中に書いています。", "歩数を増やしたときにどう変わるかは、記録が 1 件あれば表示できます。", "体重は急には動きません。変化の半分に届くまで数か月かかるのが普通です。", "予測は「いまの食事の量が続く」ことを前提にしています。食生活が変わるとずれるため、記録が長くても精度が上がり続けるわけではありません。", "計算のもとにしている考え方と、あなた自身の数値は「くわしいしくみ」で確認できます。予測が過去にどれだけ当たったかも、そこで確認できます。", ), ), HowToTopic(title = "計画を立てる", lines = listOf("1. 「記録との照合」で、照合に使う期間を選び、そのあいだの摂取エネルギーを入れます。1 日あたりの平均です。食事記録アプリの週平均・月平均を写してください。", "2. 計算した線が体重の記録に重なるまで、「基礎代謝と生活活動の合計」を動かします。動かすつまみはこれ 1 つです。", "3. 重なったら、「これからの計画」でこれからの摂取エネルギーと歩数を入れます。収束体重と、そこまでの時間が出ます。", "「記録との照合」で合わせた設定は保存されます。計画を立て直すときは、3 だけをやり直せば足ります。", "記録タブの「予測」は、これまでの記録から計算したものです。計画タブの「試算」は、あなたが入れた条件で計算します。数字が違うのは、答えている問いが違うためです。", "体重は急には動きません。変化の半分に届くまで数か月かかるのが普通です。", ), ), HowToTopic(title = "ウィジェット", lines = listOf("ホーム画面の何もない場所を長押し →「ウィジェット」→「まいにちウォーク」で追加できます。", "小さく置くと今日の歩数とリング、横に広げると直近 7 日のグラフも表示します。", "アプリを閉じているあいだは、およそ 30 分ごとに更新します。いつ更新するかは Android が決めるため、常に最新とは限りません。取得した時刻を表示しています。", "Health Connect から歩数を読んでいるときは、設定の「Health Connect」で「アプリを閉じているときの読み取り」を許可すると、アプリを開いていなくても歩数が進みます。", ), ), HowToTopic(title = "通知", lines = listOf("目標を達成すると 1 日 1 回お知らせします。", "リマインドは、時刻・曜日・条件を 1 件ずつ設定できます。その時刻までに条件を満たして歩いている日は通知しません。", "体重の記録を忘れないためのリマインドも設定できます(その日すでに記録があれば通知しません)。", "Android の設定で「アラームとリマインダー」を許可すると、時刻どおりにお知らせします。許可しない場合は、1 時間ほど遅れることがあります。", ), ), HowToTopic(title = "見え方の設定", lines = listOf("テーマは 8 種類から選べます。背景ごと変わります。", "端末の設定で文字の大きさ(フォントサイズ)を大きくすると、このアプリの文字も大きくなります。", ), ))
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        for (topic in topics) {
            // Each topic gets its own card. The title sets no color here, unlike the body lines,
            // which use textSecondary.
            AppCard {
                Text(topic.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                for (line in topic.lines) {
                    // The bullet is a separate Text in a Row. The Row measures children in order
                    // and gives the line text only the width left after the bullet, so wrapped
                    // lines stay indented past it.
                    Row {
                        Text("・", fontSize = 14.sp, color = theme.textSecondary)
                        Text(line, fontSize = 14.sp, color = theme.textSecondary)
                    }
                }
            }
        }
        // The whole row is clickable and fills the card width, so a tap anywhere across it opens
        // the detail screen.
        AppCard {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenDetail),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the label take the leftover width, which pushes the arrow icon
                // to the end of the row.
                Text(
                    text = "くわしいしくみ",
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The auto-mirrored arrow flips in right-to-left layouts. Its null
                // contentDescription leaves the label text to describe the row.
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = theme.textSecondary)
            }
        }
        // Footer notes follow the cards inside the same scrolling column, with the same 20dp
        // spacing.
        Text("「くわしいしくみ」では、体重の予測に使っている式と、あなたの記録から求めた値を開示しています。", fontSize = 13.sp, color = theme.textSecondary)
        Text("本アプリは医療機器ではなく、診断・治療を目的とするものではありません。表示される数値は目安としてご利用ください。", fontSize = 13.sp, color = theme.textSecondary)
    }
}
