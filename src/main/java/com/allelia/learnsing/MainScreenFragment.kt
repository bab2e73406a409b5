/*
 * Home screen of the app. It wires four buttons to navigation and to the store page, and shows a
 * score summary computed from the view model's song flow. It also shows or hides a remove-ads
 * button from a second flow, and runs the in-app purchase from product query to billing flow. On
 * first use it shows a privacy dialog that chains into a singer-type chooser. The fragment shares
 * state with the rest of the app through an activity-scoped view model and
 * SongSelectionViewModel's static fields. The binding exists only between onCreateView and
 * onDestroyView.
 */
package com.allelia.learnsing

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.allelia.LearnToSingApplication
import com.allelia.MainActivity
import databinding.FragmentMainScreenBinding
import viewmodel.SongSelectionViewModel
import viewmodel.SongSelectionViewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class MainScreenFragment: Fragment(){
    /**
     * Scoped to the activity, so every fragment that asks for it through activityViewModels in the
     * same activity gets this one instance. The factory builds it from the application's song DAO,
     * so the application must be a LearnToSingApplication or the cast throws.
     */
    private val viewModel: SongSelectionViewModel by activityViewModels {
        SongSelectionViewModelFactory((activity?.application as LearnToSingApplication).database.getSongDao())
    }

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private var binding: FragmentMainScreenBinding? = null
    /**
     * Throws NullPointerException when read while binding is null, that is, before onCreateView or
     * after onDestroyView.
     */
    private val getBinding get() = binding!!
    /**
     * Asks the billing client for one in-app product, "remove_ads". The answer arrives
     * asynchronously in onProductDetailsResponse. If MainActivity has no billingClient, nothing
     * happens and no message is shown.
     */
    private fun onBuyRemoveAdsClicked() {
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("remove_ads")
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        (activity as MainActivity).billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            onProductDetailsResponse(billingResult, productDetailsList)
        }
    }
    /**
     * Three outcomes: a disconnected service shows a connection toast, a non-empty list may start
     * a purchase, and an empty list shows a failure toast. Other error codes that come with an
     * empty list fall into that last case.
     */
    private fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails?>) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Toast.makeText(requireContext(),R.string.erro_conexao, Toast.LENGTH_SHORT).show()
        } else if (productDetailsList.isNotEmpty()) {
            // Null entries fail the safe-call comparison and are skipped. Only a matching product
            // id starts a billing flow.
            for(product in productDetailsList) if(product?.productId == "remove_ads") {
                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .build()
                )
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

                val result = (activity as MainActivity).billingClient?.launchBillingFlow(activity as MainActivity, billingFlowParams)
                // When the item is already owned, the ads are removed right away. This runs once
                // the view reaches STARTED and again on each later restart while the view lives.
                if (result?.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // Already purchased: remove the ads
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            (activity as MainActivity).removeAdViews()
                        }
                    }
                }
            }
        } else {
            // requireContext throws IllegalStateException if the fragment has detached before this
            // asynchronous callback arrives. The catch ignores that case.
            try {
                Toast.makeText(requireContext(),R.string.nao_foi_possivel_realizar_operacao, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
            }
        }
    }
    /**
     * Writes into static fields on SongSelectionViewModel, so the values can be read without a
     * view model instance.
     */
    private fun configureScreenSize(){
        val windowManager = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        val display = windowManager.defaultDisplay
        val refreshRate = display.refreshRate
        display.getSize(size)
        val x: Int = size.x
        val y: Int = size.y
        // Smaller screen side, in units of 240 px
        if (y < x) {
            SongSelectionViewModel.screenScale = y
        } else {
            SongSelectionViewModel.screenScale = x
        }
        // Integer division. Example: a 1080x2340 display gives min 1080, and 1080 / 240 = 4. A
        // side under 240 px gives 0.
        SongSelectionViewModel.screenScale = SongSelectionViewModel.screenScale / 240
        SongSelectionViewModel.refreshRate = refreshRate
    }

    /**
     * Builds the privacy dialog from an HTML string resource. It uses the platform parser from API
     * 24 and HtmlCompat below that.
     */
    private fun showPrivacyPolicy() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        val inflater: LayoutInflater = layoutInflater;
        val dialogView: View = inflater.inflate(R.layout.privacy_policy, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dialogView.findViewById<TextView>(R.id.politica_de_privacidade).text =
                Html.fromHtml(getString(R.string.politica_de_privacidade), Html.FROM_HTML_MODE_COMPACT);
        } else {
            dialogView.findViewById<TextView>(R.id.politica_de_privacidade).text =
                HtmlCompat.fromHtml(getString(R.string.politica_de_privacidade), HtmlCompat.FROM_HTML_MODE_LEGACY);
        }
        dialogView.findViewById<TextView>(R.id.politica_de_privacidade).setTextColor(Color.BLACK);
        builder
            .setView(dialogView)
            .setPositiveButton(R.string.ok) { dialog, id ->
            }
        val alertDialog: AlertDialog? = builder.create()
        // The listener is attached to the builder before builder.show(), so the dialog shown below
        // carries it. Any dismissal, by OK or by back, saves acceptance and then opens the
        // singer-type dialog.
        builder.setOnDismissListener {
            viewModel.savePrivacyPolicyAccepted()
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
            val title = TextView(requireContext())
            title.text = title.resources.getString(R.string.dialog_sexo_titulo)
            title.textSize = 20f
            title.setTypeface(null, Typeface.BOLD)
            title.gravity = Gravity.CENTER
            title.setTextColor(resources.getColor(R.color.white, requireContext().theme))
            builder.setCustomTitle(title)
            builder.setMessage(resources.getString(R.string.dialog_sexo_mensagem))
            // The first and second entries of tipo_cantor each store their own name plus a fixed
            // pair of bounds through setVocalRange.
            builder.setPositiveButton(resources.getStringArray(R.array.tipo_cantor)[0]) { dialog, which ->
                viewModel.updateSingerType(resources.getStringArray(R.array.tipo_cantor)[0])
                viewModel.setVocalRange(7, 23)
            }
            builder.setNegativeButton(resources.getStringArray(R.array.tipo_cantor)[1]) { dialog, which ->
                viewModel.updateSingerType(resources.getStringArray(R.array.tipo_cantor)[1])
                viewModel.setVocalRange(19, 36)
            }
            // Opens the vocal-range screen. It follows the same one-retry pattern as
            // onExerciseClicked.
            builder.setNeutralButton(getString(R.string.find)) { dialog, which ->
                try {
                    findNavController().navigate(R.id.action_mainScreenFragment_to_vocalRange)
                } catch(e: Exception) {
                    try {
                        viewLifecycleOwner.lifecycleScope.launch {
                            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                                delay(200)
                                try {
                                    findNavController().navigate(R.id.action_mainScreenFragment_to_vocalRange)
                                } catch(e: Exception) {
                                }
                            }
                        }
                    } catch(e: Exception) {
                    }
                }
            }
            val alertDialog: AlertDialog? = builder.create()
            alertDialog?.show()
        }
        builder.show()
    }
    /**
     * Opens the app's store listing. The thank-you toast appears as soon as the activity starts,
     * not after any action by the user. A SecurityException or a missing handler shows the
     * connection-error toast instead.
     */
    private fun openAppStorePage(view: View) {
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.allelia.learnsing")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity?.startActivity(goToMarket)
            Toast.makeText(activity, R.string.obrigado, Toast.LENGTH_SHORT).show()
        } catch (e: SecurityException){
            Toast.makeText(activity, R.string.erro_conexao, Toast.LENGTH_SHORT).show()
        } catch (e: ActivityNotFoundException){
            Toast.makeText(activity, R.string.erro_conexao, Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * navigate can throw, for example when the current destination is no longer this fragment. The
     * fallback waits for STARTED, then 200 ms, tries once more and ignores a second failure.
     * Because repeatOnLifecycle reruns its block on every start, that retry repeats after each
     * stop/start until the view is destroyed.
     */
    private fun onExerciseClicked(view: View) {
        try {
            findNavController().navigate(R.id.action_mainScreenFragment_to_selecaoExercicioFragment)
        } catch (e: Exception) {
            // Retry shortly once the view is started
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    delay(200)
                    try {
                        findNavController().navigate(R.id.action_mainScreenFragment_to_selecaoExercicioFragment)
                    } catch(e: Exception) {
                    }
                }
            }
        }
    }
    /**
     * Same navigate-then-retry pattern as onExerciseClicked, for the settings screen.
     */
    private fun onSettingsClicked(view: View) {
        try {
            findNavController().navigate(R.id.action_mainScreenFragment_to_settingsFragment)
        } catch(e: Exception) {
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    delay(200)
                    try {
                        findNavController().navigate(R.id.action_mainScreenFragment_to_settingsFragment)
                    } catch(e: Exception) {
                    }
                }
            }
        }
    }
    /**
     * Same navigate-then-retry pattern, for the creation screen.
     */
    private fun onCreationClicked(view: View) {
        try {
            findNavController().navigate(R.id.action_mainScreenFragment_to_selecaoCriacaoFragment)
        } catch(e: Exception) {
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    delay(200)
                    try {
                        findNavController().navigate(R.id.action_mainScreenFragment_to_selecaoCriacaoFragment)
                    } catch(e: Exception) {
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Sets binding; any access through getBinding is valid only after this line.
        binding = FragmentMainScreenBinding.inflate(inflater)
        getBinding.lifecycleOwner = viewLifecycleOwner
        // Hands the view model to the layout's data binding once the view is STARTED, and again on
        // each restart.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getBinding.setViewModel(viewModel)
            }
        }
        // An activity launched by ACTION_SEND or ACTION_VIEW with a MIME type goes straight to the
        // creation screen. The check runs on each view creation while the activity keeps that
        // intent.
        if(activity?.intent?.action == Intent.ACTION_SEND || activity?.intent?.action == Intent.ACTION_VIEW){
            if(activity?.intent?.type != null) {
                try {
                    findNavController().navigate(R.id.action_mainScreenFragment_to_selecaoCriacaoFragment)
                } catch (e: Exception) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            delay(200)
                            try {
                                findNavController().navigate(R.id.action_mainScreenFragment_to_selecaoCriacaoFragment)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
        }
        return getBinding.getRoot()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // The view is gone: the fragment on the back stack keeps none of it.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every view creation, so rotation or a display change refreshes the stored scale
        // and refresh rate.
        configureScreenSize()

        getBinding.ratingButton.setOnClickListener { openAppStorePage(it) }
        getBinding.exercisesButton.setOnClickListener { onExerciseClicked(it) }
        getBinding.settingsButton.setOnClickListener { onSettingsClicked(it) }
        getBinding.creationButton.setOnClickListener { onCreationClicked(it) }
        // Hidden by default. It becomes visible only when the isAdsRemoved flow emits false.
        getBinding.removeAdsButton.visibility = View.GONE

        getBinding.removeAdsButton.setOnClickListener { onBuyRemoveAdsClicked() }

        // Checked once for each view, so a restart does not show the policy a second time.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // A null result shows the dialog on the main thread. Any other value skips it.
            val opa = viewModel.getPrivacyPolicyAccepted()
            if(opa == null){
                withContext(Dispatchers.Main) {
                    showPrivacyPolicy()
                }
            }
        }
        // The collectors are children of the block, so they stop with it and only one of each runs.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch(Dispatchers.IO) {
                    viewModel.songs.collect {
                        // Only songs with onlyExercise equal to 1, 2 or 3 count toward the score.
                        val fullnote = it.filter {
                            it.onlyExercise == 1 ||
                            it.onlyExercise == 2 ||
                            it.onlyExercise == 3
                        }
                        var maxScore = 0
                        var sumScore = 0
                        // Each song is worth up to 5 points, graded by its score
                        fullnote.forEach {
                            // A null score counts as 0. Examples: 25 gives 0 points, 65 gives 3,
                            // 89 gives 4, and 95 gives 5.
                            when(it.songScore ?: 0) {
                                in 0..29 -> sumScore+=0
                                in 30..49 -> sumScore+=1
                                in 50..59 -> sumScore+=2
                                in 60..69 -> sumScore+=3
                                in 70..89 -> sumScore+=4
                                else -> sumScore+=5
                            }
                            maxScore+=5
                        }
                        withContext(Dispatchers.Main) {
                            // Lowers the maximum by locale. Example: 10 counted songs give 50;
                            // under "ru" the maximum becomes 35, under "it" 40 and under "fr" 45.
                            if(Locale.getDefault().language.equals("ru")) maxScore -= 15
                            else if(Locale.getDefault().language.equals("it")) maxScore -= 10
                            else if(Locale.getDefault().language.equals("fr")) maxScore -= 5
                            getBinding.maxScoreText.text = maxScore.toString()
                            // Caps the shown sum at the adjusted maximum. In the "ru" example, a
                            // sum of 42 is shown as 35.
                            if(sumScore > maxScore) sumScore = maxScore
                            getBinding.sumScoreText.text = sumScore.toString()
                        }
                    }
                }
                launch(Dispatchers.IO) {
                    // Each emission toggles the remove-ads button on the main thread: true hides
                    // it, false shows it.
                    viewModel.isAdsRemoved().collect {
                        withContext(Dispatchers.Main) {
                            if(it) getBinding.removeAdsButton.visibility = View.GONE
                            else getBinding.removeAdsButton.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }
}
