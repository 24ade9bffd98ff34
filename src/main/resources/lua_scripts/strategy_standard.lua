-- The standard rules: deck_count standard decks of 54 cards, and the own hand taken at the deal.
local StrategyStandard = { name = "standard" }

function StrategyStandard:decks(input)
  return math.max(1, math.tointeger(tonumber(input.deck_count) or 1) or 1)
end

-- Four cards a rank and one of each joker a deck; card_config counts replace these label by label.
function StrategyStandard:initial_counts(input)
  local decks = self:decks(input)
  local counts = {}
  for _, label in ipairs(Utils.CARD_ORDER) do
    if label == "D" or label == "X" then
      counts[label] = decks
    elseif label ~= "L" and label ~= "E" then
      counts[label] = 4 * decks
    end
  end
  for label, count in pairs(Utils.parse_card_config(input.card_config)) do
    counts[label] = count
  end
  return counts
end

-- The own hand until the first play: the fullest one seen, so a card missed in one frame is not
-- lost and the bottom cards a landlord picks up join it.
function StrategyStandard:deal_hand(dealt, hand)
  if #hand > #dealt then
    return hand
  end
  return dealt
end
